/*
 * The tests build an OptParser on a fixed argument array, register TUnit options with setOption,
 * then read back what getOption holds. They expect a value glued to the option name ("-P5",
 * "--placeTromso") to be read like a value given as the next argument ("-e 0.25"). A flag that is
 * present reads true, and an absent one keeps its default.
 */
import static org.junit.jupiter.api.Assertions.*;

import ZendaLix.TDateTime;
import ZendaLix.TUnit;
import ZendaLix.VBException;

import org.junit.jupiter.api.Test;

/** The options of PinHoleCamera as OptParser/TOptParser parse them. */
class OptParserTest {

	@Test
	void parsesPrefixGluedNextAndDateTimeValues() throws VBException {
		// The arguments mix every form: a glued number, a separate number, a glued string, a bare
		// flag, and a date-time as the next argument.
		OptParser p = new OptParser(new String[] {"-P5", "-e", "0.25", "--movie", "--placeTromso", "-S", "2026-12-17T10:20:30"});
		// The default is 10 seconds, and the glued 5 is expected to replace it.
		TUnit period = new TUnit("-P", 10.0, TUnit.Unit.SEC);
		TUnit exposure = new TUnit("-e", 1.0, TUnit.Unit.SEC);
		TUnit start = new TUnit("-S", new TDateTime(0L), TUnit.Unit.DATETIME);
		p.setOption(period, false, "period");
		p.setOption(exposure, false, "exposure");
		p.setOption(new TUnit("--movie", false, TUnit.Unit.NONE), false, "movie");
		p.setOption(new TUnit("--place", "SomeWhere", TUnit.Unit.NONE), false, "place");
		p.setOption(start, false, "start");
		// --top is registered but not among the arguments, so it keeps false and reports not
		// present.
		p.setOption(new TUnit("--top", false, TUnit.Unit.NONE), false, "top");
		assertEquals(5.0, p.getOption("-P").getValueDouble());
		assertEquals(0.25, p.getOption("-e").getValueDouble());
		assertTrue(p.getOption("--movie").getValueBoolean());
		assertFalse(p.getOption("--top").getValueBoolean());
		assertFalse(p.getOption("--top").isPresent());
		assertEquals("Tromso", p.getOption("--place").getValueString());
		assertEquals("2026-12-17T10:20:30", p.getOption("-S").getValueDateTime().format("yyyy-MM-dd'T'HH:mm:ss"));
	}

	@Test
	void missingMandatoryOrWrongValueGivesTheUsage() throws VBException {
		TUnit period = new TUnit("-P", 10.0, TUnit.Unit.SEC);
		// "-Pabc" has no number after its prefix, so registering -P is expected to fail.
		OptParser p = new OptParser(new String[] {"-Pabc", "-D"});
		p.setOption(new TUnit("-D", false, TUnit.Unit.NONE), false, "Debug, more output.");
		// The usage text is expected to list options registered before the failing one, which is
		// why -D is set first and its help string is looked for.
		VBException e = assertThrows(VBException.class, () -> p.setOption(period, false, "Frame record period."));
		assertTrue(e.getMessage().contains("USAGE"), e.getMessage());
		assertTrue(e.getMessage().contains("Debug, more output."), e.getMessage());
		// An empty argument array with mandatory true must fail with a message naming the
		// mandatory option.
		e = assertThrows(VBException.class,
				() -> new OptParser(new String[] {}).setOption(new TUnit("-x", 1, TUnit.Unit.NONE), true, "an x"));
		assertTrue(e.getMessage().contains("mandatory option"), e.getMessage());
	}
}
