// Replacement written for this project from its callers: file and folder helpers (paths, copy, delete, read, write, extensions).
package ch.abacus.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;

/**
 * Helpers for files and folders.
 */
public final class FileUtil
{
  private static final File[] NO_FILES = new File[0];

  private FileUtil()
  {
  }

  /** The file reached from {@code base} through the given child names. */
  public static File concat(File base, String... names)
  {
    File result = base;
    for (String name : names)
    {
      result = new File(result, name);
    }
    return result;
  }

  /** The path reached from {@code base} through the given child names, joined with the platform's separator. */
  public static String concat(String base, String... names)
  {
    return concat(new File(base), names).getPath();
  }

  /** Copies a file, replacing the target when it exists. */
  public static void copy(File source, File target) throws IOException
  {
    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Deletes a file, or a folder with everything in it.
   *
   * @return true when nothing is left at the path
   */
  public static boolean delete(File file)
  {
    return deleteRecursive(file);
  }

  /**
   * Deletes a folder with everything in it, or a single file. A symbolic link is removed itself,
   * never what it points to.
   *
   * @return true when nothing is left at the path
   */
  public static boolean deleteRecursive(File file)
  {
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
    {
      deleteContent(file);
    }
    return file.delete() || !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
  }

  /**
   * Deletes everything inside a folder and keeps the folder.
   *
   * @return true when the folder is now empty (or does not exist)
   */
  public static boolean deleteContent(File folder)
  {
    boolean allDeleted = true;
    for (File child : listFiles(folder))
    {
      allDeleted &= deleteRecursive(child);
    }
    return allDeleted;
  }

  /** The folder's entries; an empty array when it is no folder or cannot be read. */
  public static File[] listFiles(File folder)
  {
    File[] files = folder.listFiles();
    return files != null ? files : NO_FILES;
  }

  /** Creates the folder and its missing parents; throws when it does not exist as a folder afterwards. */
  public static void mkdirsAndCheck(File folder) throws IOException
  {
    folder.mkdirs();
    if (!folder.isDirectory())
    {
      throw new IOException("Cannot create folder " + folder.getAbsolutePath());
    }
  }

  /** The file's content read as UTF-8. */
  public static String readStringFromFile(File file) throws IOException
  {
    return Files.readString(file.toPath(), StandardCharsets.UTF_8);
  }

  /** The content of the file at the path read as UTF-8. */
  public static String readStringFromFileUTF8(String path) throws IOException
  {
    return readStringFromFile(new File(path));
  }

  /** Writes the stream's bytes to the file (replacing it, creating missing parent folders) and closes the stream. */
  public static void writeStreamToFile(File file, InputStream in) throws IOException
  {
    if (in == null)
    {
      throw new IOException("No data to write to " + file.getAbsolutePath());
    }
    try (InputStream input = in)
    {
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent != null)
      {
        mkdirsAndCheck(parent);
      }
      Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * The extension of the last name in a path or URL, without the dot ("a/b.abalink" gives "abalink");
   * "" when the name has none.
   */
  public static String getExtensionFromName(String name)
  {
    if (name == null)
    {
      return "";
    }
    int nameStart = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1;
    int dot = name.lastIndexOf('.');
    return dot < nameStart ? "" : name.substring(dot + 1);
  }

  /** The file with the extension appended; the extension may be given with or without its dot. */
  public static File addExtension(File file, String extension)
  {
    String ext = extension.startsWith(".") ? extension.substring(1) : extension;
    return new File(file.getPath() + "." + ext);
  }

  /** The file without the extension of its name; a name starting with its only dot keeps it. */
  public static File removeExtension(File file)
  {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    if (dot <= 0)
    {
      return file;
    }
    return new File(file.getParentFile(), name.substring(0, dot));
  }
}
