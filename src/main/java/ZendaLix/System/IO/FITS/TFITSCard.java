/*
 * Models one 80-byte FITS header card: a named value from TUnit, with an optional unit and
 * comment. A card is built either from a stream or from the constructors and factories. From a
 * stream, read fills buffer, decodes it one byte per character and hands the text to parseLine,
 * which splits out name, value and comment. The other way, toString lays the fields back out in 80
 * columns, and write sends exactly those 80 bytes to an OutputStream. END and SIMPLE cards come
 * from the static factories, and isEndCard recognizes a parsed or built END card.
 */
package ZendaLix.System.IO.FITS;

import ZendaLix.System.TSystem;
import ZendaLix.TAnyType;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Represents '80 columns' FITS file header structure
public class TFITSCard extends TUnit {
	public static final int nBytes = 80;
	public static final int nameLength = 8;
	/**
	 * Sized nBytes+1, but read fills only the first 80 bytes and decodes only those.
	 */
	private byte[] 		buffer = new byte[nBytes+1];
	private String		comment = null;
	private	String		line;

	private void read(InputStream inStream) throws VBException {
		if (inStream == null)
			throw new VBException(TSystem.className(this)+".read(inStream): inStream = "+inStream);

		int nRead = -1;
		try {
			// readNBytes blocks until 80 bytes arrive or the stream ends, so a short count such as
			// 0 at end of stream throws instead of yielding a partial card.
			if ((nRead = inStream.readNBytes(buffer, 0, nBytes)) != nBytes)
				throw new VBException(TSystem.className(this)+".read(inStream): nRead = "+nRead);

			// One character per byte: a card is 80 bytes whatever text it holds.
			line = new String(buffer, 0, nBytes, java.nio.charset.StandardCharsets.ISO_8859_1);
			parseLine(line);
		} catch (IOException e) {
			throw new VBException(TSystem.className(this)+".read(inStream): IOException '"+e.getMessage()+"'");
		}
	}
	public TFITSCard(String aName, int aLength, Unit anUnit, String aComment) {
		super(aName, aLength, anUnit);
		setName(getName().replaceAll(" ", "_")); // FITS doesn't accept spaces
		setComment(aComment);
	}
	public TFITSCard(InputStream inStream) throws VBException {
		super();
		read(inStream);
	}
	public TFITSCard(TUnit aUnit, String aComment) {
		super(aUnit);
		setName(getName().replaceAll(" ", "_")); // FITS doesn't accept spaces
		setComment(aComment);
	}
	public TFITSCard(TFITSCard aCard) {
		this(aCard, aCard.getComment());
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String aComment) {
		this.comment = aComment;
	}
	public String toString() {
		// Pads and then cuts to 8 columns, so "simple" becomes "SIMPLE  " and a longer name is
		// truncated to its first 8 characters.
		String s, t, n = (getName().trim().toUpperCase()+"        ").substring(0, nameLength);
		switch (getType()) {
			case BOOLEAN:
				// "= " fills columns 9-10 and the value is right-aligned in 20 columns, so T or F
				// lands in column 30.
				s = n+"= "+String.format("%20s", (getValueBoolean()?"T":"F"));
				break;
			case NONE:
				// A NONE card writes its text straight after the name with no "= ", which matches
				// the parseLine branch that stores everything after column 8.
				s = n+getValueString();
				break;
			case DATETIME:
				String dateTime = getValueDateTime().toString();
				s = n+"= "+String.format("%20s", dateTime);
				break;
			default: // For all numeric values
				s = n+"= "+String.format("%20s", toStringShortValue());
		}
		// A unit appears between " / " and the comment only when both a comment exists and the
		// unit isn't NONE.
		if (comment != null) {
			t = s+" / ";
			if (!getUnit().equals(TUnit.Unit.NONE))
				t += toStringUnit()+" ";
			s = t+comment;
		}

		// This pads short lines to 80 but doesn't cut long ones; write does the truncation.
		for (int i = s.length(); i < nBytes; i++)
			s += " ";

		return s;
	}
	public void finalize() {
		buffer = null;
		System.gc();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * True only when all four hold: name END, no comment, type NONE and unit NONE, which is
	 * exactly what endCard and the END branch of parseLine produce.
	 */
	public boolean isEndCard() {
		boolean isEnd = true;

		isEnd = isEnd && getName().equals("END");
		isEnd = isEnd && getComment() == null;
		isEnd = isEnd && getType().equals(TAnyType.DataType.NONE);
		isEnd = isEnd && getUnit().equals(TUnit.Unit.NONE);

		return isEnd;
	}
	private final void parseLine(String aLine) throws VBException {
		if (aLine == null)
			throw new VBException(TSystem.className(this)+".parseLine(String aLine): bad aLine = '"+aLine+"'");

		if (aLine == null || aLine.length() != nBytes)
			throw new VBException(TSystem.className(this)+".parseLine(String aLine): bad aLine = '"+aLine+"' length="+aLine.length());

		// Type and unit start as NONE; only the value branches below change them.
		setUnit(TUnit.Unit.NONE);
		setType(TAnyType.DataType.NONE);

		String aName = aLine.substring(0, nameLength).trim();
		// END counts only when it starts at column 1 and every column after the name field is
		// blank.
		if (aName.equals("END") && aLine.indexOf("END") == 0 && aLine.substring(nameLength).trim().length() == 0) {
			setName("END");
			setType(TAnyType.DataType.NONE);
			setUnit(TUnit.Unit.NONE);
			comment = null;
		} else {
			setName(aName); // After that you can setValue to the card instance
			int c = aLine.indexOf("/");
			// A slash that is missing (-1) or that falls inside the 8-column name field leaves the
			// card without a comment.
			if (!(c >= nameLength)) {
				comment = null;
			} else {
				// The comment keeps everything after the slash, including its leading space.
				comment = aLine.substring(c+1); // until the end of the line
				aLine = aLine.substring(0, c);  // without comments
			}
			// The value indicator "= " must sit at columns 9-10.
			if (aLine.startsWith("= ", nameLength)) { // Default and preferrable case
				String s = aLine.substring(nameLength+2).trim();
				if (s.equals("T")) {
					setValue(true);
				} else if (s.equals("F")) {
					setValue(false);
				} else {
					// The whole line, name included, goes to parseUnit; the name is saved before
					// setValue(u) and put back after, so the card keeps the name from columns 1-8.
					TUnit u = TUnit.parseUnit(aLine);
					if (u == null)
						throw new VBException(TSystem.className(this)+".parseLine(String aLine): bad aLine = '"+aLine+"': can't TUnit.parseUnit");
					String n = getName();
					setValue(u);
					setName(n);
				}
			} else {
				// Without a value indicator, the rest of the line after column 8 is stored as
				// text.
				setValue(aLine.substring(nameLength));
			}
		}
	}
	public void write(Object anOut) throws VBException {
		if (!(anOut instanceof OutputStream))
			throw new VBException(TSystem.className(this)+".write(Object target): Unimplemented target type = "+anOut);

		OutputStream outStream = (OutputStream)anOut;
		String s = toString();
		if (s.length() > nBytes) {
			s = s.substring(0, nBytes);
		} else {
			for (int i = s.length(); i < nBytes; i++)
				s += " ";
		}
		// ISO-8859-1 encodes one byte per character, so buf always holds exactly nBytes bytes for
		// the write below.
		byte[] buf = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		try {
			outStream.write(buf, 0, nBytes);
		} catch (IOException e) {
			throw new VBException(TSystem.className(this)+".write(Object target): IOException "+e.getMessage());
		}
	}
	public static TFITSCard endCard() {
		// Type NONE, unit NONE and a null comment make isEndCard return true for this card.
		TFITSCard c = new TFITSCard("END", 0, Unit.NONE, null);
		c.setType(TAnyType.DataType.NONE);
		return c;
	}
	public static TFITSCard simpleCard(boolean no, String aComment) {
		// The no argument becomes the boolean value, written as T or F in column 30.
		TFITSCard c = new TFITSCard("SIMPLE", 0, Unit.NONE, null);
		c.setValue(no);
		c.setComment(aComment);
		return c;
	}
}
