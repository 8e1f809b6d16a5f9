package weblogic.jms.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

import weblogic.jms.common.MessageImpl;

/**
 * The persistent messages of the server's queues, a file each in the store's directory: ID.msg
 * holds the queue's name and the serialized message, written under another name and then
 * renamed. What the directory holds at start is recovered, queue by queue, when each is first
 * used.
 */
final class JMSPersistentStore {

  private final File dir;
  private final Hashtable files = new Hashtable(); // message id to its file
  private final Hashtable recovered = new Hashtable(); // queue name to its stored messages

  JMSPersistentStore(File dir) throws JMSException {
    this.dir = dir;
    if (!dir.isDirectory() && !dir.mkdirs()) throw new JMSException("Cannot make the store's directory " + dir);
    File[] stored = dir.listFiles();
    for (int i = 0; i < stored.length; i++) {
      if (!stored[i].getName().endsWith(".msg")) {
        stored[i].delete(); // a write that did not finish
        continue;
      }
      try (DataInputStream in = new DataInputStream(new FileInputStream(stored[i]))) {
        String queue = in.readUTF();
        MessageImpl m = (MessageImpl) MessageImpl.fromBytes(in.readAllBytes());
        files.put(Long.valueOf(m.getId()), stored[i]);
        Vector v = (Vector) recovered.get(queue);
        if (v == null) recovered.put(queue, v = new Vector());
        v.add(m);
      } catch (IOException | JMSException e) {
        JMSManager.log.error("Cannot read the stored message " + stored[i], e);
      }
    }
  }

  /** Writes the message, unless it is stored already. */
  synchronized void storeMessage(String queue, MessageImpl m) throws JMSException {
    Long id = Long.valueOf(m.getId());
    if (files.containsKey(id)) return;
    File f = new File(dir, id + ".msg"), tmp = new File(dir, id + ".tmp");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
      out.writeUTF(queue);
      out.write(MessageImpl.toBytes(m));
    } catch (IOException e) {
      throw MessageImpl.jmsException("Cannot store " + m + " in " + tmp, e);
    }
    if (!tmp.renameTo(f)) throw new JMSException("Cannot store " + m + " as " + f);
    files.put(id, f);
  }

  synchronized void deleteMessage(long id) {
    File f = (File) files.remove(Long.valueOf(id));
    if (f != null) f.delete();
  }

  /** The stored messages of the queue, once. */
  synchronized Enumeration recover(String queue) {
    Vector v = (Vector) recovered.remove(queue);
    return (v == null ? new Vector() : v).elements();
  }
}
