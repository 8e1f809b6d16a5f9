/*
 * Builds the HTML page of an error response, titled "Error 404--" plus ServletResponseImpl's
 * reason phrase, with the body in a paragraph.
 */
package weblogic.servlet.internal;

/**
 * The pages of the server's own error responses.
 */
public final class ErrorMessages {

  private ErrorMessages() {}

  public static String getErrorPage(int status, String body) {
    String title = "Error " + status + "--" + ServletResponseImpl.reason(status);
    return "<html><head><title>" + title + "</title></head>\n<body>\n<h2>" + title + "</h2>\n"
      + "<p>" + body + "</p>\n</body></html>\n";
  }
}
