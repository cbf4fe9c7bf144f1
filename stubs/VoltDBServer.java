// A stand-in for a VoltDB server: it serves the tables of a DDL file to @SystemCatalog TABLES and COLUMNS.
// Start it as: java stubs/VoltDBServer.java DDL-FILE; it listens on the loopback address, port 21212.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class VoltDBServer {

	static final byte STRING = 9, INTEGER = 5;
	static final Set<String> CONSTRAINTS = Set.of("PRIMARY", "UNIQUE", "ASSUMEUNIQUE", "CONSTRAINT", "LIMIT");
	static final String[] COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
			"TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
			"COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION"};
	// table name to its column names, in the order of the DDL file
	static final Map<String, List<String>> tables = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		Matcher m = Pattern.compile("(?is)CREATE\\s+TABLE\\s+(\\w+)\\s*\\((.*?)\\)\\s*;").matcher(Files.readString(Path.of(args[0])));
		while (m.find()) {
			List<String> columns = new ArrayList<>();
			// the items are split at the commas outside parentheses; an item's first word is its column
			// name, unless the item is a table constraint
			for (String item : m.group(2).split(",(?![^(]*\\))")) {
				String word = item.trim().split("\\s+")[0].toUpperCase();
				if (!CONSTRAINTS.contains(word))
					columns.add(word);
			}
			tables.put(m.group(1).toUpperCase(), columns);
		}
		ServerSocket server = new ServerSocket(21212, 50, InetAddress.getLoopbackAddress());
		System.out.println("VoltDB stand-in on port 21212 serves " + tables.keySet());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			read(in); // the login: any user and password is accepted
			ByteArrayOutputStream login = new ByteArrayOutputStream();
			DataOutputStream lo = new DataOutputStream(login);
			lo.writeShort(0); // version, success
			lo.writeInt(0); // host id
			lo.writeLong(1); // connection id
			lo.writeLong(System.currentTimeMillis()); // cluster start time
			lo.write(InetAddress.getLoopbackAddress().getAddress()); // leader address
			writeString(lo, "stand-in");
			send(out, login);
			while (true) {
				DataInputStream call = new DataInputStream(new ByteArrayInputStream(read(in)));
				call.readByte();
				String procedure = readString(call);
				long handle = call.readLong();
				for (int n = call.readByte(); n > 0; n--) {
					call.readByte();
					call.skipBytes(call.readUnsignedByte());
				}
				// every other invocation gets no answer
				if (!procedure.equals("@SystemCatalog"))
					continue;
				call.readShort(); // parameter count
				call.readByte(); // STRING
				String selector = readString(call);
				List<Object[]> rows = new ArrayList<>();
				if (selector.equals("TABLES")) {
					tables.keySet().forEach(t -> rows.add(new Object[] {null, null, t, "TABLE"}));
					send(out, response(handle, new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"}, rows));
				} else if (selector.equals("COLUMNS")) {
					tables.forEach((t, columns) -> {
						for (int i = 0; i < columns.size(); i++) {
							// Only TABLE_NAME, COLUMN_NAME and ORDINAL_POSITION are filled here;
							// the other columns go out as NULL strings, unlike VoltDB, which fills
							// in DATA_TYPE, TYPE_NAME and NULLABLE.
							Object[] row = new Object[COLUMNS.length];
							row[2] = t;
							row[3] = columns.get(i);
							row[16] = i + 1;
							rows.add(row);
						}
					});
					send(out, response(handle, COLUMNS, rows));
				}
			}
		} catch (EOFException e) {
			// the client closed its connection
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// a SUCCESS response holding one table; ORDINAL_POSITION is its one INTEGER column, the rest are STRING
	static ByteArrayOutputStream response(long handle, String[] names, List<Object[]> rows) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream(), body = new ByteArrayOutputStream(), row = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header), b = new DataOutputStream(body), r = new DataOutputStream(row);
		h.writeByte(-128);
		h.writeShort(names.length);
		for (String name : names)
			h.writeByte(name.equals("ORDINAL_POSITION") ? INTEGER : STRING);
		for (String name : names)
			writeString(h, name);
		b.writeInt(rows.size());
		for (Object[] values : rows) {
			row.reset();
			for (Object value : values) {
				if (value instanceof Integer)
					r.writeInt((Integer) value);
				else
					writeString(r, (String) value);
			}
			b.writeInt(row.size());
			row.writeTo(b);
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(response);
		o.writeByte(0);
		o.writeLong(handle);
		o.writeShort(1); // no optional fields, status SUCCESS
		o.writeByte(-128); // application status
		o.writeInt(0); // round-trip time
		o.writeShort(1); // one result
		o.writeInt(4 + header.size() + body.size());
		o.writeInt(header.size());
		header.writeTo(o);
		body.writeTo(o);
		return response;
	}

	static byte[] read(DataInputStream in) throws IOException {
		byte[] message = new byte[in.readInt()];
		in.readFully(message);
		return message;
	}

	static void send(DataOutputStream out, ByteArrayOutputStream message) throws IOException {
		out.writeInt(message.size());
		message.writeTo(out);
		out.flush();
	}

	static String readString(DataInputStream in) throws IOException {
		return new String(read(in), StandardCharsets.UTF_8);
	}

	// a NULL string has length -1
	static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}
}
