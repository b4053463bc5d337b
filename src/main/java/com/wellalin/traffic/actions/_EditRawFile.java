/*
 * Replaces one line of a data source's raw file while keeping a backup. The file name is first
 * confined to a relative path. The raw file is then moved aside, and TextFileEditor writes an
 * edited copy back to the raw path, returning the replaced line for the log. The first edit keeps
 * the moved file as the quarantine copy. Later edits move the file to a temporary copy in an
 * "editor" subfolder instead, then delete that copy.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.TextFileEditor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class _EditRawFile extends WIMNetAction
{
	public String doProcess(Application app, BIASServletRequestWrapper r, WimnetProgressMeter pm) throws Exception
	{
		User user = r.getUser();
		String dsName = r.assertString("datasource_name"), fileName = r.assertString("_filename");
		DataSource ds = super.getWimnetService().getDataloader().getDataSource(dsName);

		// Rejects names that could reach outside the data source folder before they are passed to
		// getRawFile.
		if (!isRelativeInside(fileName))
		{
			super.throwException("Invalid file name", fileName);
		}

		File rawFile = ds.getRawFile(fileName);
		File quarantineFile = ds.getQuarantineFile(fileName);
		int linenumber = r.assertInt("linenumber");
		String newline = r.assertString("newline"), previousLine = null;
		TextFileEditor editor = new TextFileEditor();

		// Once a quarantine copy exists, later edits leave it in place rather than overwriting it.
		if (!quarantineFile.exists())
		{
			quarantineFile.getParentFile().mkdirs();
			boolean canMove = rawFile.renameTo(quarantineFile);

			if (!canMove)
			{
				super.throwException("Cannot make a backup of this file", fileName);
			}

			previousLine = editor.editOneLine(quarantineFile, rawFile, linenumber, newline);
		}
		else
		{
			quarantineFile = new File(new File(quarantineFile.getParentFile(), "editor"),
				quarantineFile.getName());
			quarantineFile.getParentFile().mkdirs();
			if (!rawFile.renameTo(quarantineFile))
			{
				super.throwException("Cannot make a backup of this file", fileName);
			}
			previousLine = editor.editOneLine(quarantineFile, rawFile, linenumber, newline);
			// Only the temporary editor copy is removed; the first quarantine copy stays.
			quarantineFile.delete();
		}

		super.log(user, "editrawfile", dsName + ":" + fileName + ":" + linenumber + ":" + previousLine);
		return "ok";
	}

	/**
	 * Accepts only non-empty relative paths whose normalized form does not begin with "..". For
	 * example, "a/../b" normalizes to "b" and passes, while "../x" and "a/../../x" are refused.
	 */
	private static boolean isRelativeInside(String name)
	{
		Path p = Paths.get(name);
		if (p.isAbsolute() || p.getRoot() != null)
		{
			return false;
		}
		Path n = p.normalize();
		return !n.startsWith("..") && n.getNameCount() > 0 && !n.toString().isEmpty();
	}
}
