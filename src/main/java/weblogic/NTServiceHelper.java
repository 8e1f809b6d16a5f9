package weblogic;

/**
 * The body of the "Wait For Death" thread the NT service starts: it boots the server as
 * Server.main does and lives until the server dies.
 */
class NTServiceHelper implements Runnable {

  private final String[] args;

  NTServiceHelper(String[] args) {
    this.args = args;
  }

  public void run() {
    Server.main(args);
  }
}
