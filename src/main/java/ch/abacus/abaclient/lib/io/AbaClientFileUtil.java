package ch.abacus.abaclient.lib.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * File operations of the client.
 */
public class AbaClientFileUtil
{
  /**
   * Copies a folder with all its files and sub folders; symbolic links are copied as links.
   * @param source folder to copy
   * @param target folder that receives the copy
   * @throws IOException if a file cannot be copied
   */
  public static void copyDirectory(Path source, Path target) throws IOException
  {
    // walk lists each folder before its contents, so target folders exist before their files are
    // copied; closing the stream releases the open folders.
    try (Stream<Path> paths = Files.walk(source))
    {
      for (Path path : (Iterable<Path>) paths::iterator)
      {
        // Resolved through the string form, so source and target may lie on different file
        // systems.
        Path destination = target.resolve(source.relativize(path).toString());
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
        {
          Files.createDirectories(destination);
        }
        else
        {
          // Links are copied as links, also when their target does not exist.
          Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
              LinkOption.NOFOLLOW_LINKS);
        }
      }
    }
  }
}
