/*
 * Stand-in for the archiving program that fills containers: stores each mail file in the
 * container's box and indexes it. Usage: MailImport <container folder> <mail file>...
 */
package de.brametor.mailarchive.index;

import de.brametor.mailarchive.archive.container.Box;
import de.brametor.mailarchive.maildocument.DocumentId;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MailImport {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: MailImport <container folder> <mail file>...");
			System.exit(1);
		}
		final Box box = new Box(new File(args[0], "repo"));
		final LuceneIndex index = new LuceneIndex(null, box, new File(args[0], "index"), false);
		try {
			for (int i = 1; i < args.length; i++) {
				final DocumentId documentId = box.store(Files.readAllBytes(Paths.get(args[i])));
				if (documentId == null) {
					System.out.println(args[i] + ": archived already");
				} else {
					index.addDocument(documentId);
					System.out.println(args[i] + ": " + documentId.getId());
				}
			}
		} finally {
			index.closeIndexWriter();
		}
	}
}
