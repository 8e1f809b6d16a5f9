/*
 * Serves remote calls on a prepared statement. invoke takes a method index, reads that method's
 * arguments from the incoming request in a fixed order, calls the matching method on the
 * PreparedStatement held by the server object reference, and writes any return value to the
 * outgoing response before returning it. Object-typed arguments and results are read and written
 * with a Class taken from a set of static fields, which loadClass fills on first use and every
 * later case reuses. Stream failures become UnmarshalException on the read side and
 * MarshalException on the write side, while exceptions thrown by the statement itself leave invoke
 * unchanged. Each case's argument order and index must match what the calling side writes for the
 * same method.
 */
package weblogic.jdbc20.rmi.internal;

import java.io.IOException;

import weblogic.rmi.MarshalException;
import weblogic.rmi.UnmarshalException;
import weblogic.rmi.extensions.IncomingRequest;
import weblogic.rmi.extensions.OutgoingResponse;
import weblogic.rmi.extensions.ServerObjectReference;
import weblogic.rmi.extensions.WRMIInputStream;
import weblogic.rmi.extensions.WRMIOutputStream;

/**
 * Holds no per-instance state; the only shared data are the static Class fields below, so
 * invocations on different statements share nothing but that cache.
 */
public final class WLSkel546d4f2ws6k72305kc2x3c4n441561 extends weblogic.rmi.extensions.Skeleton {
	private static final boolean verbose_methods = false;
	/**
	 * Returned unchanged by get_weblogic_template_version.
	 */
	final static int WEBLOGIC_TEMPLATE_VERSION = 4;
	/**
	 * Each Class field starts null and is set by the first case that needs it, through a ternary
	 * in invoke that calls loadClass only while the field is still null. If two threads reach such
	 * a case together, both may call loadClass, and each stores the result of Class.forName for
	 * the same name. resultSetClass, inputStreamClass, blockGetterClass, dateClass, calendarClass,
	 * objectClass, timeClass and timestampClass are shared by several cases, so whichever case
	 * runs first fills them for the rest.
	 */
	static java.lang.Class intArrayClass;
	static java.lang.Class sqlWarningClass;
	static java.lang.Class connectionClass;
	static java.lang.Class resultSetClass;
	static java.lang.Class resultSetMetaDataClass;
	static java.lang.Class arrayClass;
	static java.lang.Class inputStreamClass;
	static java.lang.Class blockGetterClass;
	static java.lang.Class bigDecimalClass;
	static java.lang.Class blobClass;
	static java.lang.Class byteArrayClass;
	static java.lang.Class readerClass;
	static java.lang.Class clobClass;
	static java.lang.Class dateClass;
	static java.lang.Class calendarClass;
	static java.lang.Class objectClass;
	static java.lang.Class refClass;
	static java.lang.Class timeClass;
	static java.lang.Class timestampClass;
	
	/**
	 * Resolves a class by name with Class.forName, so "[I" and "[B" give the int[] and byte[]
	 * array classes. It turns the checked ClassNotFoundException into NoClassDefFoundError, an
	 * Error, so the ternary expressions inside invoke can call it inline without a try block.
	 */
	static java.lang.Class loadClass(String clazz) {
		try {
		return java.lang.Class.forName(clazz);
		} catch (ClassNotFoundException cne) {
		// Only the message of the original exception is carried over, not the exception as cause.
		// Because this is an Error, the catch blocks for ClassNotFoundException in invoke do not
		// intercept it, even when loadClass runs inside their try.
		throw new java.lang.NoClassDefFoundError(cne.getMessage());
		}
	}
	
	/**
	 * Always reports the constant 4 from WEBLOGIC_TEMPLATE_VERSION; final stops subclasses from
	 * changing it.
	 */
	protected final int get_weblogic_template_version() {
		return WEBLOGIC_TEMPLATE_VERSION;
	}
	
	
	
	// Dispatches a remote call by method index to the PreparedStatement implementation.
	public OutgoingResponse invoke(
	ServerObjectReference implementation,
	int methodIndex,
	IncomingRequest incoming,
	OutgoingResponse outgoing
	)  throws Throwable {
		 // Every case fetches the target again with implementation.getImplementation() and casts
		 // it to PreparedStatement, so a reference holding any other type fails with
		 // ClassCastException. Statement calls sit outside the try blocks, so a failure from the
		 // statement itself reaches the caller without being wrapped.
		 switch(methodIndex) {
			// Index 0 reads one string and calls execute with it, then writes the boolean result.
			case 0:
		        String argSql0;
		        
			try {
				// Assumes the IncomingRequest is a WRMIInputStream; the cast fails for any other
				// implementation.
				argSql0 = ((WRMIInputStream)incoming).readString();
			} catch (IOException ex) {
				// Any I/O error while reading arguments is reported as UnmarshalException, with
				// the IOException kept as cause.
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			// Runs only after every argument has been read, so a request cut short never reaches
			// the statement.
			boolean methodResult0 = ((PreparedStatement) implementation.getImplementation()).execute(argSql0);

			try {
				((WRMIOutputStream)outgoing).writeBoolean(methodResult0);
			} catch (IOException ex) {
				// A failure to write the result happens after the statement call has already run,
				// so its effects remain even though the caller receives MarshalException.
				throw new MarshalException("error marshalling return", ex);
			}
			// Each case ends with break so control falls to the single return of outgoing after
			// the switch.
			break;
			// Indexes 1 and 2 take no arguments and return a boolean, from execute() and
			// getMoreResults() respectively.
			case 1:
			boolean methodResult1 = ((PreparedStatement) implementation.getImplementation()).execute();

			try {
				((WRMIOutputStream)outgoing).writeBoolean(methodResult1);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 2:
			boolean methodResult2 = ((PreparedStatement) implementation.getImplementation()).getMoreResults();

			try {
				((WRMIOutputStream)outgoing).writeBoolean(methodResult2);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			// Index 3 returns the int[] of executeBatch, written as an object of class int[]
			// rather than element by element.
			case 3:
			int[] methodResult3 = ((PreparedStatement) implementation.getImplementation()).executeBatch();

			try {
				((WRMIOutputStream)outgoing).writeObject(methodResult3, intArrayClass != null ? 
																	intArrayClass : (intArrayClass = loadClass("[I")));
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			// Index 4 writes whatever getWarnings returns as a java.sql.SQLWarning object; under
			// JDBC that is null when no warnings are pending.
			case 4:
			java.sql.SQLWarning methodResult4 = ((PreparedStatement) implementation.getImplementation()).getWarnings();

			try {
				((WRMIOutputStream)outgoing).writeObject(methodResult4, sqlWarningClass != null ? 
																	sqlWarningClass : (sqlWarningClass = loadClass("java.sql.SQLWarning")));
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			// Index 5 reads the SQL string, calls executeUpdate with it, and writes the int result
			// with writeInt.
			case 5:
		        String argSql5;
		        
			try {
				argSql5 = ((WRMIInputStream)incoming).readString();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			int methodResult5 = ((PreparedStatement) implementation.getImplementation()).executeUpdate(argSql5);

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult5);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			// Indexes 6 through 14 take no arguments and each write one int: the update count of
			// executeUpdate(), then fetch direction, fetch size, max field size, max rows, query
			// timeout, result set concurrency, result set type and update count.
			case 6:
			int methodResult6 = ((PreparedStatement) implementation.getImplementation()).executeUpdate();

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult6);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 7:
			int methodResult7 = ((PreparedStatement) implementation.getImplementation()).getFetchDirection();

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult7);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 8:
			int methodResult8 = ((PreparedStatement) implementation.getImplementation()).getFetchSize();

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult8);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 9:
			int methodResult9 = ((PreparedStatement) implementation.getImplementation()).getMaxFieldSize();

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult9);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 10:
			int methodResult10 = ((PreparedStatement) implementation.getImplementation()).getMaxRows();

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult10);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 11:
			int methodResult11 = ((PreparedStatement) implementation.getImplementation()).getQueryTimeout();

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult11);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 12:
			int methodResult12 = ((PreparedStatement) implementation.getImplementation()).getResultSetConcurrency();

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult12);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 13:
			int methodResult13 = ((PreparedStatement) implementation.getImplementation()).getResultSetType();

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult13);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 14:
			int methodResult14 = ((PreparedStatement) implementation.getImplementation()).getUpdateCount();

			try {
				((WRMIOutputStream)outgoing).writeInt(methodResult14);
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			// Index 15 writes the statement's Connection typed as java.sql.Connection.
			case 15:
			java.sql.Connection methodResult15 = ((PreparedStatement) implementation.getImplementation()).getConnection();

			try {
				((WRMIOutputStream)outgoing).writeObject(methodResult15, connectionClass != null ? 
																	connectionClass : (connectionClass = loadClass("java.sql.Connection")));
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			// Index 16 is the string form of executeQuery; index 17 is the no-argument form. Both,
			// and getResultSet at index 18, share the resultSetClass cache.
			case 16:
		        String argSql16;
		        
			try {
				argSql16 = ((WRMIInputStream)incoming).readString();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			java.sql.ResultSet methodResult16 = ((PreparedStatement) implementation.getImplementation()).executeQuery(argSql16);

			try {
				((WRMIOutputStream)outgoing).writeObject(methodResult16, resultSetClass != null ? 
																	resultSetClass : (resultSetClass = loadClass("java.sql.ResultSet")));
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 17:
			java.sql.ResultSet methodResult17 = ((PreparedStatement) implementation.getImplementation()).executeQuery();

			try {
				((WRMIOutputStream)outgoing).writeObject(methodResult17, resultSetClass != null ? 
																	resultSetClass : (resultSetClass = loadClass("java.sql.ResultSet")));
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			case 18:
			java.sql.ResultSet methodResult18 = ((PreparedStatement) implementation.getImplementation()).getResultSet();

			try {
				((WRMIOutputStream)outgoing).writeObject(methodResult18, resultSetClass != null ? 
																	resultSetClass : (resultSetClass = loadClass("java.sql.ResultSet")));
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			// Index 19 writes getMetaData, typed as java.sql.ResultSetMetaData.
			case 19:
			java.sql.ResultSetMetaData methodResult19 = ((PreparedStatement) implementation.getImplementation()).getMetaData();

			try {
				((WRMIOutputStream)outgoing).writeObject(methodResult19, resultSetMetaDataClass != null ? 
																	resultSetMetaDataClass : (resultSetMetaDataClass = loadClass("java.sql.ResultSetMetaData")));
			} catch (IOException ex) {
				throw new MarshalException("error marshalling return", ex);
			}
			break;
			// Index 20 adds a SQL string to the batch. Like every void case, it writes nothing, so
			// the response returned is the outgoing object just as it was passed in.
			case 20:
		        String argSql20;
		        
			try {
				argSql20 = ((WRMIInputStream)incoming).readString();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).addBatch(argSql20);

			break;
			// Indexes 21 through 26 take no arguments and return nothing: addBatch, cancel,
			// clearBatch, clearParameters, clearWarnings and close.
			case 21:
			((PreparedStatement) implementation.getImplementation()).addBatch();

			break;
			case 22:
			((PreparedStatement) implementation.getImplementation()).cancel();

			break;
			case 23:
			((PreparedStatement) implementation.getImplementation()).clearBatch();

			break;
			case 24:
			((PreparedStatement) implementation.getImplementation()).clearParameters();

			break;
			case 25:
			((PreparedStatement) implementation.getImplementation()).clearWarnings();

			break;
			case 26:
			((PreparedStatement) implementation.getImplementation()).close();

			break;
			// Index 27 and every later setter read the parameter index first, then the value.
			// Cases that call readObject also catch ClassNotFoundException from the stream and
			// wrap it the same way as an IOException.
			case 27:
		        int argI27;
		        java.sql.Array argA27;
		        
			try {
				argI27 = ((WRMIInputStream)incoming).readInt();
				// The declared class comes from arrayClass, loaded on first use; the returned
				// object is then cast to java.sql.Array, so a value of another type fails with
				// ClassCastException outside the unmarshal handlers.
				argA27 = (java.sql.Array) ((WRMIInputStream)incoming).readObject(arrayClass != null ? 
																		arrayClass : (arrayClass = loadClass("java.sql.Array")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setArray(argI27, argA27);

			break;
			// Index 28 expects three values in order: int index, InputStream, int length. For
			// example, setAsciiStream(2, in, 100) arrives as index 28 followed by 2, the stream
			// object and 100.
			case 28:
		        int argI28;
		        java.io.InputStream argA28;
		        int argI28_2;
		        
			try {
				argI28 = ((WRMIInputStream)incoming).readInt();
				argA28 = (java.io.InputStream) ((WRMIInputStream)incoming).readObject(inputStreamClass != null ? 
																		inputStreamClass : (inputStreamClass = loadClass("java.io.InputStream")));
				argI28_2 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setAsciiStream(argI28, argA28, argI28_2);

			break;
			// Index 29 is the BlockGetter form of setAsciiStream. It reads an index, a BlockGetter
			// and two further ints, and passes them in that order to a four-argument overload that
			// the statement class must provide.
			case 29:
		        int argI29;
		        weblogic.jdbc.common.internal.BlockGetter argB29;
		        int argI29_2;
		        int argI29_3;
		        
			try {
				argI29 = ((WRMIInputStream)incoming).readInt();
				argB29 = (weblogic.jdbc.common.internal.BlockGetter) ((WRMIInputStream)incoming).readObject(blockGetterClass != null ? 
																		blockGetterClass : (blockGetterClass = loadClass("weblogic.jdbc.common.internal.BlockGetter")));
				argI29_2 = ((WRMIInputStream)incoming).readInt();
				argI29_3 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setAsciiStream(argI29, argB29, argI29_2, argI29_3);

			break;
			// Index 30 reads an index and a BigDecimal and passes them to setBigDecimal.
			case 30:
		        int argI30;
		        java.math.BigDecimal argB30;
		        
			try {
				argI30 = ((WRMIInputStream)incoming).readInt();
				argB30 = (java.math.BigDecimal) ((WRMIInputStream)incoming).readObject(bigDecimalClass != null ? 
																		bigDecimalClass : (bigDecimalClass = loadClass("java.math.BigDecimal")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setBigDecimal(argI30, argB30);

			break;
			// Index 31 mirrors index 28 but calls setBinaryStream; index 32 mirrors index 29 with
			// the BlockGetter form.
			case 31:
		        int argI31;
		        java.io.InputStream argA31;
		        int argI31_2;
		        
			try {
				argI31 = ((WRMIInputStream)incoming).readInt();
				argA31 = (java.io.InputStream) ((WRMIInputStream)incoming).readObject(inputStreamClass != null ? 
																		inputStreamClass : (inputStreamClass = loadClass("java.io.InputStream")));
				argI31_2 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setBinaryStream(argI31, argA31, argI31_2);

			break;
			case 32:
		        int argI32;
		        weblogic.jdbc.common.internal.BlockGetter argB32;
		        int argI32_2;
		        int argI32_3;
		        
			try {
				argI32 = ((WRMIInputStream)incoming).readInt();
				argB32 = (weblogic.jdbc.common.internal.BlockGetter) ((WRMIInputStream)incoming).readObject(blockGetterClass != null ? 
																		blockGetterClass : (blockGetterClass = loadClass("weblogic.jdbc.common.internal.BlockGetter")));
				argI32_2 = ((WRMIInputStream)incoming).readInt();
				argI32_3 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setBinaryStream(argI32, argB32, argI32_2, argI32_3);

			break;
			// Index 33 reads a java.sql.Blob value through the blobClass cache.
			case 33:
		        int argI33;
		        java.sql.Blob argB33;
		        
			try {
				argI33 = ((WRMIInputStream)incoming).readInt();
				argB33 = (java.sql.Blob) ((WRMIInputStream)incoming).readObject(blobClass != null ? 
																		blobClass : (blobClass = loadClass("java.sql.Blob")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setBlob(argI33, argB33);

			break;
			// Indexes 34 and 35 read the value as a primitive with readBoolean or readByte, so no
			// Class lookup or ClassNotFoundException handler is involved.
			case 34:
		        int argI34;
		        boolean argB34;
		        
			try {
				argI34 = ((WRMIInputStream)incoming).readInt();
				argB34 = ((WRMIInputStream)incoming).readBoolean();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setBoolean(argI34, argB34);

			break;
			case 35:
		        int argI35;
		        byte argB35;
		        
			try {
				argI35 = ((WRMIInputStream)incoming).readInt();
				argB35 = ((WRMIInputStream)incoming).readByte();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setByte(argI35, argB35);

			break;
			// Index 36 reads the byte array as a single object of class byte[], which is loaded
			// through the name "[B".
			case 36:
		        int argI36;
		        byte[] argB36;
		        
			try {
				argI36 = ((WRMIInputStream)incoming).readInt();
				argB36 = (byte[]) ((WRMIInputStream)incoming).readObject(byteArrayClass != null ? 
																		byteArrayClass : (byteArrayClass = loadClass("[B")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setBytes(argI36, argB36);

			break;
			// Index 37 expects int index, Reader, int length, in that order, for
			// setCharacterStream.
			case 37:
		        int argI37;
		        java.io.Reader argR37;
		        int argI37_2;
		        
			try {
				argI37 = ((WRMIInputStream)incoming).readInt();
				argR37 = (java.io.Reader) ((WRMIInputStream)incoming).readObject(readerClass != null ? 
																		readerClass : (readerClass = loadClass("java.io.Reader")));
				argI37_2 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setCharacterStream(argI37, argR37, argI37_2);

			break;
			// Index 38 reads a java.sql.Clob through the clobClass cache.
			case 38:
		        int argI38;
		        java.sql.Clob argC38;
		        
			try {
				argI38 = ((WRMIInputStream)incoming).readInt();
				argC38 = (java.sql.Clob) ((WRMIInputStream)incoming).readObject(clobClass != null ? 
																		clobClass : (clobClass = loadClass("java.sql.Clob")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setClob(argI38, argC38);

			break;
			// Index 39 reads only a name string, with no parameter index, for setCursorName.
			case 39:
		        String argN39;
		        
			try {
				argN39 = ((WRMIInputStream)incoming).readString();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setCursorName(argN39);

			break;
			// Index 40 reads a java.sql.Date; index 41 reads the same pair followed by a
			// java.util.Calendar, and uses the three-argument setDate.
			case 40:
		        int argI40;
		        java.sql.Date argD40;
		        
			try {
				argI40 = ((WRMIInputStream)incoming).readInt();
				argD40 = (java.sql.Date) ((WRMIInputStream)incoming).readObject(dateClass != null ? 
																		dateClass : (dateClass = loadClass("java.sql.Date")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setDate(argI40, argD40);

			break;
			case 41:
		        int argI41;
		        java.sql.Date argD41;
		        java.util.Calendar argC41;
		        
			try {
				argI41 = ((WRMIInputStream)incoming).readInt();
				argD41 = (java.sql.Date) ((WRMIInputStream)incoming).readObject(dateClass != null ? 
																		dateClass : (dateClass = loadClass("java.sql.Date")));
				argC41 = (java.util.Calendar) ((WRMIInputStream)incoming).readObject(calendarClass != null ? 
																		calendarClass : (calendarClass = loadClass("java.util.Calendar")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setDate(argI41, argD41, argC41);

			break;
			// Index 42 reads a double with readDouble and index 46 reads a float with readFloat.
			// The wire width follows the type, so the sender must write exactly these primitive
			// kinds.
			case 42:
		        int argI42;
		        double argB42;
		        
			try {
				argI42 = ((WRMIInputStream)incoming).readInt();
				argB42 = ((WRMIInputStream)incoming).readDouble();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setDouble(argI42, argB42);

			break;
			// Indexes 43, 44 and 45 each read one value, with no parameter index, for
			// setEscapeProcessing, setFetchDirection and setFetchSize.
			case 43:
		        boolean argE43;
		        
			try {
				argE43 = ((WRMIInputStream)incoming).readBoolean();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setEscapeProcessing(argE43);

			break;
			case 44:
		        int argD44;
		        
			try {
				argD44 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setFetchDirection(argD44);

			break;
			case 45:
		        int argR45;
		        
			try {
				argR45 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setFetchSize(argR45);

			break;
			case 46:
		        int argI46;
		        float argB46;
		        
			try {
				argI46 = ((WRMIInputStream)incoming).readInt();
				argB46 = ((WRMIInputStream)incoming).readFloat();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setFloat(argI46, argB46);

			break;
			// Index 47 reads two ints: the parameter index, then the value. For example, setInt(3,
			// 42) arrives as index 47 followed by 3 and 42.
			case 47:
		        int argI47;
		        int argB47;
		        
			try {
				argI47 = ((WRMIInputStream)incoming).readInt();
				argB47 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setInt(argI47, argB47);

			break;
			// Index 48 reads the value with readLong, so it carries the full 64-bit range.
			case 48:
		        int argI48;
		        long argB48;
		        
			try {
				argI48 = ((WRMIInputStream)incoming).readInt();
				argB48 = ((WRMIInputStream)incoming).readLong();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setLong(argI48, argB48);

			break;
			// Indexes 49 and 50 read a single int for setMaxFieldSize and setMaxRows.
			case 49:
		        int argM49;
		        
			try {
				argM49 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setMaxFieldSize(argM49);

			break;
			case 50:
		        int argM50;
		        
			try {
				argM50 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setMaxRows(argM50);

			break;
			// Index 51 reads the parameter index and an SQL type code; index 52 adds a type-name
			// string for the three-argument setNull.
			case 51:
		        int argI51;
		        int argT51;
		        
			try {
				argI51 = ((WRMIInputStream)incoming).readInt();
				argT51 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setNull(argI51, argT51);

			break;
			case 52:
		        int argI52;
		        int argT52;
		        String argT52_2;
		        
			try {
				argI52 = ((WRMIInputStream)incoming).readInt();
				argT52 = ((WRMIInputStream)incoming).readInt();
				argT52_2 = ((WRMIInputStream)incoming).readString();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setNull(argI52, argT52, argT52_2);

			break;
			// Indexes 53 to 55 read the value with java.lang.Object as the declared class, so any
			// type the stream can deserialize is accepted. The extra ints that follow are the
			// target type code and, for index 55, the scale.
			case 53:
		        int argI53;
		        java.lang.Object argO53;
		        
			try {
				argI53 = ((WRMIInputStream)incoming).readInt();
				argO53 = ((WRMIInputStream)incoming).readObject(objectClass != null ? 
																		objectClass : (objectClass = loadClass("java.lang.Object")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setObject(argI53, argO53);

			break;
			case 54:
		        int argI54;
		        java.lang.Object argO54;
		        int argT54_2;
		        
			try {
				argI54 = ((WRMIInputStream)incoming).readInt();
				argO54 = ((WRMIInputStream)incoming).readObject(objectClass != null ? 
																		objectClass : (objectClass = loadClass("java.lang.Object")));
				argT54_2 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setObject(argI54, argO54, argT54_2);

			break;
			case 55:
		        int argI55;
		        java.lang.Object argO55;
		        int argT55_2;
		        int argS55;
		        
			try {
				argI55 = ((WRMIInputStream)incoming).readInt();
				argO55 = ((WRMIInputStream)incoming).readObject(objectClass != null ? 
																		objectClass : (objectClass = loadClass("java.lang.Object")));
				argT55_2 = ((WRMIInputStream)incoming).readInt();
				argS55 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setObject(argI55, argO55, argT55_2, argS55);

			break;
			// Index 56 reads one int, with no parameter index, for setQueryTimeout.
			case 56:
		        int argT56;
		        
			try {
				argT56 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setQueryTimeout(argT56);

			break;
			// Index 57 reads a java.sql.Ref through the refClass cache.
			case 57:
		        int argI57;
		        java.sql.Ref argR57;
		        
			try {
				argI57 = ((WRMIInputStream)incoming).readInt();
				argR57 = (java.sql.Ref) ((WRMIInputStream)incoming).readObject(refClass != null ? 
																		refClass : (refClass = loadClass("java.sql.Ref")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setRef(argI57, argR57);

			break;
			// Index 58 reads a short and index 59 reads a string for setShort and setString.
			case 58:
		        int argI58;
		        short argA58;
		        
			try {
				argI58 = ((WRMIInputStream)incoming).readInt();
				argA58 = ((WRMIInputStream)incoming).readShort();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setShort(argI58, argA58);

			break;
			case 59:
		        int argI59;
		        String argX59;
		        
			try {
				argI59 = ((WRMIInputStream)incoming).readInt();
				argX59 = ((WRMIInputStream)incoming).readString();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setString(argI59, argX59);

			break;
			// Indexes 60 to 63 read a java.sql.Time or Timestamp. The odd indexes 61 and 63 also
			// read a java.util.Calendar after the value and call the three-argument overload.
			case 60:
		        int argI60;
		        java.sql.Time argT60;
		        
			try {
				argI60 = ((WRMIInputStream)incoming).readInt();
				argT60 = (java.sql.Time) ((WRMIInputStream)incoming).readObject(timeClass != null ? 
																		timeClass : (timeClass = loadClass("java.sql.Time")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setTime(argI60, argT60);

			break;
			case 61:
		        int argI61;
		        java.sql.Time argT61;
		        java.util.Calendar argC61;
		        
			try {
				argI61 = ((WRMIInputStream)incoming).readInt();
				argT61 = (java.sql.Time) ((WRMIInputStream)incoming).readObject(timeClass != null ? 
																		timeClass : (timeClass = loadClass("java.sql.Time")));
				argC61 = (java.util.Calendar) ((WRMIInputStream)incoming).readObject(calendarClass != null ? 
																		calendarClass : (calendarClass = loadClass("java.util.Calendar")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setTime(argI61, argT61, argC61);

			break;
			case 62:
		        int argI62;
		        java.sql.Timestamp argT62;
		        
			try {
				argI62 = ((WRMIInputStream)incoming).readInt();
				argT62 = (java.sql.Timestamp) ((WRMIInputStream)incoming).readObject(timestampClass != null ? 
																		timestampClass : (timestampClass = loadClass("java.sql.Timestamp")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setTimestamp(argI62, argT62);

			break;
			case 63:
		        int argI63;
		        java.sql.Timestamp argT63;
		        java.util.Calendar argC63;
		        
			try {
				argI63 = ((WRMIInputStream)incoming).readInt();
				argT63 = (java.sql.Timestamp) ((WRMIInputStream)incoming).readObject(timestampClass != null ? 
																		timestampClass : (timestampClass = loadClass("java.sql.Timestamp")));
				argC63 = (java.util.Calendar) ((WRMIInputStream)incoming).readObject(calendarClass != null ? 
																		calendarClass : (calendarClass = loadClass("java.util.Calendar")));
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setTimestamp(argI63, argT63, argC63);

			break;
			// Index 64 mirrors index 28 but calls setUnicodeStream; index 65 mirrors index 29 with
			// the BlockGetter form.
			case 64:
		        int argI64;
		        java.io.InputStream argA64;
		        int argI64_2;
		        
			try {
				argI64 = ((WRMIInputStream)incoming).readInt();
				argA64 = (java.io.InputStream) ((WRMIInputStream)incoming).readObject(inputStreamClass != null ? 
																		inputStreamClass : (inputStreamClass = loadClass("java.io.InputStream")));
				argI64_2 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setUnicodeStream(argI64, argA64, argI64_2);

			break;
			case 65:
		        int argI65;
		        weblogic.jdbc.common.internal.BlockGetter argB65;
		        int argI65_2;
		        int argI65_3;
		        
			try {
				argI65 = ((WRMIInputStream)incoming).readInt();
				argB65 = (weblogic.jdbc.common.internal.BlockGetter) ((WRMIInputStream)incoming).readObject(blockGetterClass != null ? 
																		blockGetterClass : (blockGetterClass = loadClass("weblogic.jdbc.common.internal.BlockGetter")));
				argI65_2 = ((WRMIInputStream)incoming).readInt();
				argI65_3 = ((WRMIInputStream)incoming).readInt();
			} catch (IOException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			} catch (ClassNotFoundException ex) {
				throw new UnmarshalException("error unmarshalling arguments", ex);
			}
			
			((PreparedStatement) implementation.getImplementation()).setUnicodeStream(argI65, argB65, argI65_2, argI65_3);

			break;
			// Any index outside 0 to 65, including a negative one, reaches this branch. For
			// example, 66 or -1 throws UnmarshalException with text from the base class's
			// methodInfo, before anything is read or written.
			default:
				throw new UnmarshalException("Method identifier [" + methodInfo(methodIndex) +
				"] out of range");
		}
		// The same outgoing object passed in is returned, filled with the result when the case
		// wrote one.
		return(outgoing);
	}
}
