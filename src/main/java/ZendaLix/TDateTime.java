/*
 * Holds an instant both as Date milliseconds and as a double of seconds since 1970, together with
 * a TimeZone that controls how it is shown. setTime and each setValue overload end in
 * setValue(double), which writes both forms, so arithmetic in seconds keeps sub-millisecond parts.
 * Calendar fields are converted by the class's own day-counting loops: the field setter reads them
 * as UTC, while computeDateTime applies the zone's raw offset. setTimeZone turns null into UTC and
 * rebuilds the shared ISO formatter, so text output follows the zone. Around these sit string
 * parsers, comparisons, elapsed-time strings and Excel day numbers.
 */
package ZendaLix;

import ZendaLix.vizu.TDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TDateTime extends Date {
	private static final long serialVersionUID = 1L;	
	public static final int nSecsInDay = 86400;
	/**
	 * Built by the field setter, which reads fields as UTC, so this is midnight UTC of that date
	 * by the class's own calendar; toExcelDouble counts days from it.
	 */
	public static final TDateTime localcT0 = new TDateTime(1899, 12, 31, 0, 0, 0, 0); // day 0 for excel type doubles

	//**********************************  time zone handling
	private TimeZone timeZone = null;	

	/**
	 * A null zone is replaced by UTC on first read, so callers of this getter never get null.
	 */
	public TimeZone getTimeZone() {
		if (timeZone == null) setTimeZone(timeZone); // result UTC
		return timeZone;
	}

	/**
	 * Every call, even with an unchanged zone, rebuilds the ISO formatter so it renders in the
	 * current zone.
	 */
	public void setTimeZone(TimeZone timeZone) { 
		if (timeZone == null) this.timeZone = TimeZone.getTimeZone("UTC");
		else if (timeZone.equals(this.timeZone)) {
			// nothing to change
		} else this.timeZone = timeZone;
		constructFormats();
	}
	public static final String psTimeZones[][] = {
			{"UTC", "CET", "EET", "EAT", "NET", "PLT", "BST", "VST", "CTT", "JST", "AET", "SST", "NST", "MIT", "VST"},
			{"UTC"}
	};
	/**
	 * Picks a zone for a whole-hour offset east of UTC: zero gives UTC; otherwise the fixed
	 * Etc/GMT zone, then the name table, then a dialog of zones with that offset, then a dialog of
	 * all zones.
	 */
	public void setTimeZone(int nHours) {
		TimeZone tz = null;
		if (nHours == 0) {
			setTimeZone(tz);
			return;
		}		
		// Etc/GMT IDs carry the inverted sign: nHours 5 gives "Etc/GMT-5", nHours -3 gives
		// "Etc/GMT+3".
		String sTmz = String.format("Etc/GMT" + (nHours < 0 ? "+%d" : "%d"), -nHours);
		tz = TimeZone.getTimeZone(sTmz);
		// getTimeZone returns GMT for an ID it cannot resolve, so a GMT result counts as a failed
		// lookup.
		if (tz.equals(TimeZone.getTimeZone("GMT")))
			tz = null;
		if (tz == null) {
			// The first row is indexed by the hour offset itself, e.g. nHours 9 picks "JST".
			if (nHours >= 0 && nHours < psTimeZones[0].length)
				tz = TimeZone.getTimeZone(psTimeZones[0][nHours]);
			else if (nHours <= 0 && nHours > -psTimeZones[1].length)
				tz = TimeZone.getTimeZone(psTimeZones[1][-nHours]);
			else {
				// The offset goes in as milliseconds: 5 hours gives 18000000.
				tz = selectTimeZone((int)(3600000L*nHours));
			}
		}
		//======================================================
		if (tz == null) tz = selectTimeZone();
		//======================================================
		setTimeZone(tz);
	}

	/**
	 * Offers the zone IDs whose raw offset equals nwOffset milliseconds; returns null when there
	 * are none or the selection index is negative.
	 */
	public final static TimeZone selectTimeZone(int nwOffset) {
		TimeZone tz = null;
		String IDs[] = TimeZone.getAvailableIDs(nwOffset);
		// "Pacific/Honolulu" "US/Pacific" "Canada/Pacific"
		if (IDs != null && IDs.length > 0) {
			java.util.Vector<String> v =  new java.util.Vector<String>();
			for (int k=  0; k<IDs.length; ++k) v.add(IDs[k]);
			int selection = TDialog.selectItem("Select TimeZone", v, -1);
			if (selection >= 0) tz = TimeZone.getTimeZone(IDs[selection]);
		}
		return tz;
	}

	/**
	 * Like the offset variant, but offers every zone ID the runtime knows.
	 */
	public final static TimeZone selectTimeZone() {
		TimeZone tz = null;
		String IDs[] = TimeZone.getAvailableIDs();
		java.util.Vector<String> v =  new java.util.Vector<String>();
		for (int k=  0; k<IDs.length; ++k) v.add(IDs[k]);
		int selection = TDialog.selectItem("Select TimeZone", v, -1);
		if (selection >= 0) tz = TimeZone.getTimeZone(IDs[selection]);
		return tz;
	}

	//**********************************

	TDateTime(long nw, TimeZone timeZone) {
		// The valueDouble initializer runs right after this call and derives its seconds from
		// these milliseconds, before the zone is set.
		super(nw);
		this.setTimeZone(timeZone);
	}

	/**
	 * A null zone re-enters setTimeZone, which sets UTC and comes back here once with a non-null
	 * zone.
	 */
	private void constructFormats() {
		if (timeZone == null) {
			this.setTimeZone(TimeZone.getTimeZone("UTC"));
			return;
		}
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss' 'z");
		sdf.setTimeZone(timeZone);
	}

	/**
	 * The zone stays null here and becomes UTC on first read.
	 */
	TDateTime() {
		super();
		long nw = System.currentTimeMillis();
		super.setTime(nw);
	}
	
	/**
	 * Current instant with the default zone when isLocal is true, otherwise UTC.
	 */
	public TDateTime(boolean isLocal) {
		this();
		setLocal(isLocal);
	}

	/**
	 * The implicit Date() call sets the current time first; setValue then replaces it with the
	 * other's seconds.
	 */
	public TDateTime(TDateTime other) {
		this.setValue(other.getDouble());
		this.setTimeZone(other.getTimeZone());
	}

	/**
	 * clockTime is milliseconds, since setValue(long) passes it to setTime.
	 */
	public TDateTime(long clockTime) {
		this();
		setValue(clockTime);
	}

	/**
	 * clockTime is seconds since 1970, fractions allowed.
	 */
	public TDateTime(double clockTime) {
		this();
		setValue(clockTime);
	}

	public TDateTime(long seconds, long microSeconds) {
		this();
		setValue(seconds, microSeconds);
	}

	public TDateTime(int year, int month, int day, int hour, int minute, int seconds, long microSeconds) {
		this();
		this. setValue (year, month, day, hour, minute, seconds, microSeconds);
	}

	/**
	 * Shifts the instant by the zone's raw offset (daylight saving not added) and counts days from
	 * 1 January 1970 with its own year and month loops.
	 */
	public int[] computeDateTime() {// year, month, day, hour, minute, second
		int[] DateTime = new int[6];
		long nOffset = (this.getTimeZone() == null ? 0 : this.getTimeZone().getRawOffset());
		long nSec = super.getTime()+nOffset;
		// floorDiv keeps instants before 1970 on the earlier second and day: -1 ms gives second -1
		// and nDoyP0 0, which the loop below turns into day 365 of 1969.
		nSec = Math.floorDiv(nSec, 1000L); //seconds from jan 1, 1970
		long nDoyP0 = 1 + Math.floorDiv(nSec, 24*3600L); // day of year from jan 1
				
		DateTime[0] = 1970; //years
		// Steps back a year at a time, adding each year's length (366 when divisible by 4) until
		// the day number is positive.
		while (nDoyP0 < 1) {
			DateTime[0]--;
			nDoyP0 += (DateTime[0]%4 == 0) ? 366 : 365;
		}
		long nDoy = nDoyP0;
		// nDoy counts from 1, so a year ends at its day 365, or 366 in a leap year.
		while (nDoy > ((((int)DateTime[0])%4 == 0) ? 366 : 365)) {
			if (((int)DateTime[0])%4 == 0) {
				nDoy -= 366;
				// nDoyP0 keeps the last non-negative remainder, the day of year when the loop
				// ends; day 366 of 1970 becomes day 1 of 1971.
				if (nDoy >= 0) nDoyP0 = nDoy;
			} else {
				nDoy -= 365;				
				if (nDoy >= 0) nDoyP0 = nDoy;				
			}
			DateTime[0] ++;
		}
		nDoy = nDoyP0;		
		DateTime[1] = 1; // month
		// Subtracts month lengths while the remainder stays positive; nDoyP0 keeps the day within
		// the month. Day 32 leaves 1, so 1 February; day 31 leaves 0, so it stays 31 January.
		for (; nDoy > 0;) {
			if (DateTime[1] == 2) {// february
				if (((int)DateTime[0])%4 == 0) {
					nDoy -= 29;
				} else {
					nDoy -= 28;				
				}
			} else {
				// Even months up to June have 30 days, even months from August 31; odd months
				// before August 31, from September 30.
				if ((DateTime[1]%2) == 0) {
					if (DateTime[1]>6) {
						nDoy -= 31;
					} else {
						nDoy -= 30;
					}
				} else {
					if (DateTime[1] < 8) {
						nDoy -=  31;
					} else {
						nDoy -=  30;
					}
				}
			}
			if(nDoy > 0) {
				DateTime[1]++;
				nDoyP0 = nDoy;
			}
		}
		nDoy = nDoyP0;
		DateTime[2] = (int)nDoy; // day
		// floorMod keeps the time of day non-negative before 1970, so -1 s gives 23:59:59.
		nSec = Math.floorMod(nSec, 24*3600L); // fract of day
		DateTime[3] = (int)(nSec / 3600); // hour
		nSec = nSec % 3600;
		DateTime[4] = (int)(nSec / 60); // min
		DateTime[5] = (int)(nSec % 60); // sec
		return DateTime;		
	}

	/**
	 * Unlike Date.getYear, returns the full year in this object's zone, e.g. 2021, not years since
	 * 1900.
	 */
	public int getYear() {
		return computeDateTime()[0];
	}

	public boolean isLocal() {
		return getTimeZone().equals(TimeZone.getDefault());		
	}

	public boolean setLocal(boolean isLocal) {
		if (isLocal)
			setTimeZone(TimeZone.getDefault());
		else setTimeZone(null); 
		return isLocal();
	}

	/**
	 * Seconds since 1970 as last passed to setValue(double).
	 */
	public double getDouble() {
		return valueDouble;
	}

	/**
	 * Overrides Date.setTime so valueDouble follows: 1500 ms stores 1.5 s.
	 */
	public void setTime(long nMillisec) {
		setValue(nMillisec*1e-3);
	}
	
	public void setValue(long clockTime) {
		setTime(clockTime);
	}

	public void setValue(long seconds, long microSeconds) {
		// Whole milliseconds of the microseconds, rounded down: 5 s and 500000 us give 5500 ms.
		long nMSeconds = seconds*1000 + Math.floorDiv(microSeconds, 1000L);
		setTime(nMSeconds);
	}

	/**
	 * Set when the object is built and kept in step by setValue(double).
	 */
	private double valueDouble = super.getTime()*1e-3;
	/**
	 * Date gets the value rounded to whole milliseconds, valueDouble the full value: 1.0004 s
	 * stores 1000 ms but keeps 1.0004.
	 */
	public void setValue(double clockTime) {
		valueDouble = clockTime;
		super.setTime(Math.round(clockTime*1000.0));
	}

	/**
	 * Counts days from 1 January 1970, taking years divisible by 4 as leap years, then adds the
	 * time; the zone is not applied. Example: 1970-03-02 gives 31 + 28 + 1 = 60 days.
	 */
	public void setValue(int year, int month, int day, int hour, int minute, int seconds, long microSeconds) {
		long nDays = 0;
		for (int y = 1970; y < year; ++y) {
			if (y%4 == 0)
				nDays += 366L;
			else nDays += 365L;
		}
		for (int mon = 1; mon < month; ++mon) {
			switch (mon) {
			case 1: case 3:case 5:case 7:case 8:case 10:case 12:
				nDays += 31L; break;
			case 4: case 6: case 9: case 11:
				nDays += 30L; break;
			case 2: default:
				if (year%4 == 0) {
					nDays += 29L;
				} else nDays += 28L;
				break;
			}
		}
		nDays += day - 1;
		// Before 1970 the first loop adds nothing, so the days from that year's start up to 1970
		// are subtracted, giving a negative count.
		if (year < 1970) {
			long nDays1970 = 0;
			for (int y = year; y < 1970; ++y) {
				if (y%4 == 0)
					nDays1970 += 366L;
				else nDays1970 += 365L;
			}
			nDays -= nDays1970;
		}
		// Microseconds are truncated to whole milliseconds.
		setTime((nDays*86400L + hour*3600 + minute*60 + seconds)*1000L + microSeconds/1000L);
	}

	public void copy(TDateTime other) {
		setValue(other.getDouble());
		setTimeZone(other.getTimeZone());
	}

	/**
	 * Returns a copy moved by timeIncrement seconds; this object is unchanged.
	 */
	public TDateTime plus(double timeIncrement) {
		TDateTime result = new TDateTime(this);
		result.setValue(getDouble() + timeIncrement);
		return result;
	}
	public TDateTime plusAssign(double timeIncrement) {
		setValue(getDouble() + timeIncrement);
		return this;
	}

	/**
	 * Stores arg1 minus arg2 in result as a span since 1970. Example: 2300 ms and 1800 ms give 1 s
	 * and -500000 us, borrowed to 0 s and 500000 us, so 500 ms.
	 */
	public static TDateTime operatorMinus(TDateTime result, TDateTime arg1 ,  TDateTime arg2) {
		long nSec = arg1.getTime()/1000 - arg2.getTime()/1000;
		// the milliseconds beyond the whole seconds, in microseconds
		long nMicroSec = arg1.getTime()-arg2.getTime()-nSec*1000L;
		nMicroSec *= 1000L;
		// Integer division truncates toward zero, so the remainder may be negative; borrowing a
		// second keeps it in 0..999999.
		if (nMicroSec < 0) {
			nSec--;
			nMicroSec += 1000000L;
		}
		result.setValue(nSec, nMicroSec);
		return result;
	}
	final public TDateTime operatorPlusAssign(double other) {
		setValue(getDouble() + other);
		return this;
	}

	public void setValue(TDateTime other) {
		setValue(other.getDouble());
		setTimeZone(other.getTimeZone());
	}

	public String getLTsuffix() {
		SimpleDateFormat sdf = new SimpleDateFormat("z");
		sdf.setTimeZone(getTimeZone());
		return sdf.format(this);
	}

	/**
	 * Rebuilt by constructFormats whenever setTimeZone runs; until then it renders in the
	 * runtime's default zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
	
	public String toIsoformat() {
		return sdf.format(this);
	}

	public String toIsoFormatLong() {
		return this.format("yyyy-MM-dd'T'HH:mm:ss.SSS z");
	}

	/**
	 * Prints the trace and returns an empty string if the pattern is rejected; param is not read.
	 */
	public String format(String pattern, int...param) {
		SimpleDateFormat sdf_b = null;
		String result = "";
		try {
			sdf_b = new SimpleDateFormat(pattern);
			sdf_b.setTimeZone(this.getTimeZone());
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		if (sdf_b != null)
			result = sdf_b.format(this);
		return result;
	}

	public String toString() {
		return this.toIsoFormatLong();
	}
	
	/**
	 * Drops the 11 characters of date and 'T', leaving e.g. "10:15:30 UTC".
	 */
	public String toStringShortValue() {
		return toIsoformat().substring(11);
	}

	public String toDateString() {
		int[] x = computeDateTime();
		return String.format("%02d.%02d.%04d", x[2], x[1], x[0]);
	}

	public static String deltaStringNow(long t0) {
		long nMillisec = System.currentTimeMillis() - t0;
		return deltaString(nMillisec);
	}
	
	/**
	 * dt is in seconds, rounded to milliseconds.
	 */
	public static String deltaString(double dt) {
		return deltaString(Math.round(dt*1.e3));
	}
	
	/**
	 * Splits into 365-day years, days and HH:MM:SS; hours and minutes show only if non-zero or
	 * after a larger part. Under 10 s adds milliseconds, under 60 s " s". Examples: 3723500 gives
	 * "01:02:03", 5250 gives "05.250 s".
	 */
	public static String deltaString(long nMillisec) {
		String s = (nMillisec < 0 ? "-" : "");
		nMillisec = Math.abs(nMillisec);
		long n = nMillisec/1000; // seconds in time difference
		long n1 = n/(3600*24*365);
		if (n1 > 0) {
			s +=  String.format("%d year"+(n1>1 ? "s" : "")+", ", n1);
		}
		n = n%(3600*24*365);
		n1 = n/(3600*24); 
		if (n1 > 0) {
			s += String.format("%d day" + (n1>1 ? "s" : "") +", ", n1);
		}
		n = n%(3600*24);
		n1 = n/3600;
		if (n1 > 0 || s.length() > 0) s += String.format("%02d:", n1);
		n = n%3600;
		n1 = n/60;
		if (n1 > 0 || s.length() > 0) s += String.format("%02d:", n1);
		n = n%60;
		s += String.format("%02d", n);
		if (nMillisec < 10000) s += String.format(".%03d", nMillisec%1000);
		if (nMillisec < 60000) s += " s";
		return s;
	}
	
	/**
	 * Treats this object's seconds since 1970 as the span.
	 */
	public final String toStringTimeDelta() {
		return toStringTimeDelta(this.getDouble());
	}

	/**
	 * n counts written fields; after two of years, days and hours it appends "h" and drops minutes
	 * and seconds. Otherwise minutes and seconds follow, milliseconds under 10 s, " s" under 60 s.
	 * Examples: 90061 gives "1d01h", 75.5 gives "01:15", 3.25 gives "03.250 s".
	 */
	public final static String toStringTimeDelta(double dt) {
		int n = 0;
		String s = (dt < 0. ? "-" : "");
		double dt1 = Math.abs(dt);
		boolean bMoreThanHalfMinute = dt1 < 10.;
		boolean bLessThanAMinute = dt1 < 60.;
		double dt2 = 365.*86400.;
		int n1 = (int)(dt1 / dt2);
		
		if (n1 != 0) {
			s += String.format("%dy", n1);
			n++;
		}
		dt1 -= n1*dt2;
		dt2 = (double)86400.;
		n1 = (int)(dt1 / dt2);
		if (n1 != 0) {
			s += String.format("%dd", n1);
			n ++;
		}
		dt1 -= n1*dt2;
		dt2 = (double)3600.;
		n1 = (int)(dt1 / dt2);
		if (n1 != 0) {
			s += String.format("%02d", n1);
			n++;
		}
		dt1 -= n1*dt2;
		if (n > 1) {
			s += "h";
			n++;
		} else {
			dt2 = (double)60.;
			n1 = (int)(dt1 / dt2);
			if (n1 != 0 || n > 0) {
				s +=  String.format(n>0 ? ":%02d" : "%02d", n1);
				n++;
			}
			dt1 -= n1*dt2;
			if (n < 3) {
				s +=  String.format(n > 0 ? ":%02d" : "%02d", (int)dt1);
				n++;
				if (bMoreThanHalfMinute) {
					if (n < 3) {
						s += String.format(".%03d", (int)((dt1%1)*1000.));
						n++;
					}
				}
			}
		}
		if (bLessThanAMinute)
			s +=  " s";
		return s;
	}

	/**
	 * Builds "start=>end  date", the end losing the leading characters (at most 8) it shares with
	 * the start: "10:15:30 UTC" to "10:17:05 UTC" gives "10:15:30 =>7:05 " plus two spaces and the
	 * start date.
	 */
	public static String toTimeIntervalString(TInterval i) {
		String sLoc = null, sRem = null;
		String t1 = i.getValueDateTime().toStringShortValue();
		// With a fraction keep three digits after the point; otherwise drop the zone name after
		// the last space.
		int izd = t1.lastIndexOf(".");
		if (izd < 0) {
			sLoc = t1.substring(0, t1.lastIndexOf(" ")+1);
		} else {
			sLoc = t1.substring(0, izd+4);
		}
		t1 = i.getTo().getValueDateTime().toStringShortValue();
		izd = t1.lastIndexOf(".");
		if (izd < 0) sRem  = t1.substring(0, t1.lastIndexOf(" ")+1);
		else sRem  = t1.substring(0, izd+4);
		izd = 0;
		int maxDigits = 8;//8=5+Ts; 5=HH:mm; 6= HH:mm:s, +Ts
		for (int j = 0; j < Math.min(Math.min(sLoc.length(), sRem.length()), maxDigits); ++j) {
			if (sRem.charAt(j) != sLoc.charAt(j)) break;
			izd++;
		}
		sRem = sRem.substring(izd);
		String s = sLoc + "=>" + sRem;
		s += "  " + i.getValueDateTime().toDateString();
		return s;
	}

	/**
	 * If the zone is not the default and bUTCinput is set, the instant is moved by the zone's
	 * offset (daylight saving included), formatted as "HH:mm", or "HH:mm:ss" when format contains
	 * 's', then restored from the saved seconds.
	 */
	public String toFormat(String format, boolean bUTCinput) {
		long timeZoneOffset = 0; // assume that time is local  
		double dValue = getDouble();
		if (!isLocal() && bUTCinput) { //assume time is UTC (time zone is UT instead of current local time)
			// timeZone is non-null here because isLocal read it through getTimeZone.
			timeZoneOffset = timeZone.getOffset(super.getTime());
			setValue(super.getTime()/1000 +timeZoneOffset/1000, super.getTime()%1000*1000 + timeZoneOffset%1000);
		}
		String s = toIsoformat();
  	int i1 = 11, i2 = 16;  // treatment of seconds
  	if (format.indexOf("s") >= 0) i2 += 3;
  	s = s.substring(i1, i2);
  	if (timeZoneOffset != 0)
  		setValue(dValue);
  	return s;
	}
		

	/**
	 * Tries "dd.MM.yyyy", then fixed positions "yyyy-MM-dd?HH:mm:ss", then "yyyyMMdd?HHmmss"; the
	 * last failure throws VBException. Fields are read as UTC; useLT then switches only the zone
	 * (positive local, negative UTC, zero unchanged).
	 */
	public void parseDate(String t1, int useLT) throws VBException {
		try {
			setValue(Integer.parseInt(t1.substring(6)), Integer.parseInt(t1.substring(3, 5)),  Integer.parseInt(t1.substring(0, 2)), 0,0,0,0);
		}catch (Exception ee) {
			try {
				setValue(Integer.parseInt(t1.substring(0, 4)), Integer.parseInt(t1.substring(5, 7)),  Integer.parseInt(t1.substring(8, 10)),
						Integer.parseInt(t1.substring(11, 13)), Integer.parseInt(t1.substring(14, 16)), Integer.parseInt(t1.substring(17, 19)), 0);
				// Adds a fractional second ending before " UT", which also sets UTC: "…:30.25 UT"
				// adds 0.25 s. An unparsable fraction is ignored here.
				if (t1.lastIndexOf(".") > 0) {
					int izt = t1.indexOf(" UT");					
					double dt = 0.;
					try {
						if (izt >= 0 && izt < t1.length()) {
							dt = Double.parseDouble(t1.substring(t1.lastIndexOf("."), izt));
						} else {
							dt = Double.parseDouble(t1.substring(t1.lastIndexOf(".")));
						}
						setValue(plus(dt));
						if (izt >= 0 && izt < t1.length()) {
							setLocal(false);
						}
					} catch (NumberFormatException e) {
					}
				}
			} catch (Exception ee1) {
				try {
					setValue(Integer.parseInt(t1.substring(0, 4)), Integer.parseInt(t1.substring(4, 6)),  Integer.parseInt(t1.substring(6, 8)),
																	 Integer.parseInt(t1.substring(9, 11)), Integer.parseInt(t1.substring(11, 13)), Integer.parseInt(t1.substring(13, 15)), 0);
					if (t1.lastIndexOf(".") > 0) {
						// Here an unparsable fraction fails the whole parse.
						double dt = Double.parseDouble(t1.substring(t1.lastIndexOf(".")));
						setValue(plus(dt));
					}
				} catch (Exception ee2) {
					throw new VBException("Bad date string: '"+t1+"'");
				}
			}
		}
		if (useLT > 0)
			setLocal(true);
		else if (useLT < 0) setLocal(false);
	}

	public static TDateTime current(boolean isLT) {
		TDateTime dt = new TDateTime(isLT);
		return dt;
	}
	
	public void setCurrent(boolean isLT) {
		setValue(System.currentTimeMillis());
		setLocal(isLT);
	}

	public boolean isGE(TDateTime other) {
		return ! super.before(other);
	}

	public boolean isLE(TDateTime other) {
		return ! super.after(other);
	}

	public boolean isLT(TDateTime other) {
		return super.before(other);
	}

	public boolean isGT(TDateTime other) {
		return super.after(other);
	}

	/**
	 * Renders with the JVM default zone; for UT the default zone's current offset is subtracted
	 * first, so the digits show UTC clock time.
	 */
	public static String currentTimeString(boolean isLT) {
		long nw = System.currentTimeMillis();
		String s = null;
		if (isLT) {
			s = "%TH:%TM:%TS %TZ";
		} else {
			nw -= TimeZone.getDefault().getOffset(nw); // time zone offset including DST in effect
			s = "%TH:%TM:%TS UT";
		}
		return String.format(s, nw, nw, nw, nw);
	}

	public TDateTime operatorPlus(double other) {
		TDateTime result = new TDateTime(this);
		result.operatorPlusAssign(other);
		return result;
	}

	public TDateTime operatorMinus(double other) {
		TDateTime result = new TDateTime(this);
		result.operatorPlusAssign(-other);
		return result;
	}

	/**
	 * This object becomes the millisecond difference from other.
	 */
	public TDateTime operatorMinusAssign(TDateTime other) {
		setTime(getTime() - other.getTime());
		return this;
	}
		
	/**
	 * Zone from a "_UT" suffix (UTC), else the token after the last underscore, dropping its last
	 * 'S' past the first character if longer than 3 ("CEST" becomes "CET"); no underscore means
	 * UTC. Returns null when no layout parses.
	 */
	public static TDateTime parseDT(String s) { // yyyy_MM_dd'T'HHmmss
		TDateTime tdt = null;
		String sDTformat = "yyyy-MM-dd'T'HHmmss";
		java.text.SimpleDateFormat sdf = null;
		String sLT = null;
		TimeZone timeZone = null;		
		s = s.replaceAll(" ", "_");
		if (s.indexOf("_UT") > 0)
			timeZone = TimeZone.getTimeZone("UTC");
		else {
			int i1 = -1;
			if ((i1 = s.lastIndexOf("_")) > 0) {
				sLT = s.substring(i1+1);
				if (sLT.length() > 3) {
					int j1 = sLT.lastIndexOf("S"); // for DST
					if (j1 > 0) sLT = sLT.substring(0, j1) + sLT.substring(j1+1);
				}
				try {
					timeZone = TimeZone.getTimeZone(sLT);
				} catch(Exception ez) {
					ez.printStackTrace();
					timeZone = TimeZone.getDefault();
				}
			} else timeZone = TimeZone.getTimeZone("UTC");
		}
		Object dateTimeOb = null;
		// Parsing ignores trailing text, so the date-time layouts precede "yyyy-MM-dd", which
		// would otherwise match and drop the time. The default case sets i to -13, so after the
		// increment the loop ends.
		for (int i = 0; (dateTimeOb == null) && i >= 0; ++i) { 
			switch (i) {
			case 0:
				sDTformat = "yyyy-MM-dd'T'HHmmss";
				break;
			case 1:
				sDTformat = "yyyy-MM-dd'T'HH:mm:ss"; break;
			case 2: sDTformat = "dd.MM.yyyy'_'HH:mm:ss"; break;
			case 3: sDTformat = "dd.MM.yyyy'_'HH.mm.ss"; break;
			case 4: sDTformat = "yyyy-MM-dd"; break;  // string with only date; TDateTime default time is 0
			case 5: sDTformat =  "HH:mm:ss"; break;
			default: i = -13; break;
			}
			if (i < 0) continue;
			try {
				sdf = new java.text.SimpleDateFormat(sDTformat);
				sdf.setTimeZone(timeZone);
				dateTimeOb = sdf.parseObject(s);
				if (dateTimeOb instanceof Date) {
					tdt = new TDateTime(((Date) dateTimeOb).getTime(), timeZone);
				}
			} catch (java.text.ParseException e) {
			}
		}
		return tdt;

	}

	/**
	 * Days since localcT0 as the clock in this zone reads, daylight saving included: 36 hours
	 * after it in UTC gives 1.5.
	 */
	public double toExcelDouble() { // returns Excel display double ~ (time - 31.12.1899)/24/3600
		return 0.001*(getTime() - localcT0.getTime() + getTimeZone().getOffset(getTime()))/86400.;
	}

	/**
	 * Keeps the zone, unlike setCurrent(boolean).
	 */
	public void setCurrent() {
		this.setValue(System.currentTimeMillis());
	}

	public static String toStringCurrent(boolean isLT) {
		return new TDateTime(isLT).toString();
	}

	
}
