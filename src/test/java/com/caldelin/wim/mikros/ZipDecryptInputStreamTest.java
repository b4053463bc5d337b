/*
 * Checks that one Base64-held archive, encrypted with a password, can be read back:
 * UnzipEncrypted, given the right password, writes its single entry with the expected text into an
 * output folder, while ZipDecryptInputStream with another password makes ZipInputStream's first
 * getNextEntry throw an IOException saying "Wrong password".
 */
package com.caldelin.wim.mikros;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipDecryptInputStreamTest {

	/**
	 * "zip -P secret small.zip data.txt" (Info-ZIP 3.0): one stored entry, encrypted with the
	 * traditional PKWARE scheme, its CRC and sizes in a data descriptor after the data.
	 */
	private static final String ENCRYPTED_ZIP =
		"UEsDBAoACQAAAEhpjF0xCNkxJAAAABgAAAAIABwAZGF0YS50eHRVVAkAA7hHHWu4Rx1rdXgLAAEEAAAAAAQAAAAAO41XfFC5cBdH"
		+ "VyF1EjfgMl3KGNbHb4oW57r6S1HL/HkofHaJUEsHCDEI2TEkAAAAGAAAAFBLAQIeAwoACQAAAEhpjF0xCNkxJAAAABgAAAAIABgA"
		+ "AAAAAAEAAACkgQAAAABkYXRhLnR4dFVUBQADuEcda3V4CwABBAAAAAAEAAAAAFBLBQYAAAAAAQABAE4AAAB2AAAAAAA=";

	@Test
	void decryptsAnInfoZipArchiveForZipInputStream(@TempDir File dir) throws Exception {
		File zip = new File(dir, "small.zip");
		// The archive goes to a temporary file because execute takes a path rather than a stream.
		Files.write(zip.toPath(), Base64.getDecoder().decode(ENCRYPTED_ZIP));
		File out = new File(dir, "out");
		out.mkdirs();

		// The constructor takes only the output folder; the password must be set before execute,
		// which returns the files it wrote.
		UnzipEncrypted unzip = new UnzipEncrypted(out.getPath());
		unzip.password = "secret";
		List<File> files = unzip.execute(zip.getPath());

		assertEquals(1, files.size());
		assertEquals("data.txt", files.get(0).getName());
		assertEquals("Mikros A05 station 1234\n", new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		// The decrypting stream sits beneath ZipInputStream, so the wrong password must fail as
		// the first entry is read.
		ZipInputStream zis = new ZipInputStream(new ZipDecryptInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(ENCRYPTED_ZIP)), "guess"));
		IOException ex = assertThrows(IOException.class, zis::getNextEntry);
		assertTrue(ex.getMessage().contains("Wrong password"), ex.getMessage());
	}
}
