/*
 * Parses versions of the form major.minor.release with an optional suffix, compares them part by
 * part and keeps one note per version.
 */
package lib.version;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VBIVersionTest {
	@Test
	void ParseCompareAndAbout() {
		VBIVersion lo_pre = new VBIVersion("1.2.3-beta");
		VBIVersion lo_new = new VBIVersion("1.4.0");
		assertEquals("1.2.3-beta", lo_pre.toString());
		assertEquals(3, lo_pre.in_release.intValue());
		// The -beta suffix shows in toString but plays no part in equality or in the hash.
		assertEquals(new VBIVersion("1.2.3"), lo_pre);
		assertEquals(new VBIVersion("1.2.3").hashCode(), lo_pre.hashCode());
		// The majors tie, and the expected -2 equals the minor difference 2 − 4.
		assertEquals(-2, lo_pre.compareTo(lo_new));
		assertEquals(0, lo_pre.MajorCompare(lo_new));
		assertTrue(lo_pre.MinorCompare(lo_new) < 0);
		assertTrue(lo_new.ReleaseCompare(lo_pre) > 0);

		lo_new.AboutAdd("1.4.0", "Tabelas novas");
		assertEquals("Tabelas novas", lo_new.AboutGet());
		assertNull(lo_new.AboutGet("1.2.3"));
		// A second note for the same version is refused, and the first one stays.
		assertThrows(IllegalArgumentException.class, () -> lo_new.AboutAdd("1.4.0", "again"));
		assertEquals("Tabelas novas", lo_new.AboutGet("1.4.0"));
	}

	@Test
	void MalformedRefused() {
		// Refused inputs: empty, two parts, major 0, a letter, a space and a sign.
		for (String ls_version : new String[] {"", "1.2", "0.1.2", "1.a.3", "1. 2.3", "-1.2.3"})
			assertThrows(IllegalArgumentException.class, () -> new VBIVersion(ls_version), ls_version);
	}
}
