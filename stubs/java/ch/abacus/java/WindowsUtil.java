// Plain stand-in for the Windows signature check: asks PowerShell for a file's Authenticode signature; elsewhere it throws IOException.
package ch.abacus.java;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads the Authenticode signature of a file through PowerShell's {@code Get-AuthenticodeSignature}.
 */
public final class WindowsUtil
{
  private WindowsUtil()
  {
  }

  /**
   * The status of a file's signature as PowerShell names it ("Valid", "NotSigned", "HashMismatch" ...).
   */
  public static final class SignatureInfo
  {
    private final String mStatus;

    SignatureInfo(String status)
    {
      mStatus = status;
    }

    public String status()
    {
      return mStatus;
    }
  }

  /**
   * The parts of the signer certificate's subject ("CN", "O", "C" ...) as properties; empty when the
   * file is not signed.
   *
   * @throws IOException off Windows, or when PowerShell fails
   */
  public static Properties getCertificateValues(Path file) throws IOException
  {
    String subject = powerShell("$s = Get-AuthenticodeSignature -LiteralPath " + quote(file)
      + "; if ($s.SignerCertificate) { $s.SignerCertificate.Subject }");
    Properties result = new Properties();
    for (String part : splitSubject(subject.trim()))
    {
      int equals = part.indexOf('=');
      if (equals > 0)
      {
        String value = part.substring(equals + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
        {
          value = value.substring(1, value.length() - 1).replace("\"\"", "\"");
        }
        result.setProperty(part.substring(0, equals).trim(), value);
      }
    }
    return result;
  }

  /**
   * The status of the file's signature.
   *
   * @throws IOException off Windows, or when PowerShell fails
   */
  public static SignatureInfo getSignatureInfo(Path file) throws IOException
  {
    return new SignatureInfo(powerShell("(Get-AuthenticodeSignature -LiteralPath " + quote(file) + ").Status").trim());
  }

  /** Splits a certificate subject at the commas outside double quotes. */
  private static List<String> splitSubject(String subject)
  {
    List<String> parts = new ArrayList<>();
    StringBuilder part = new StringBuilder();
    boolean quoted = false;
    for (char c : subject.toCharArray())
    {
      if (c == '"')
      {
        quoted = !quoted;
      }
      if (c == ',' && !quoted)
      {
        parts.add(part.toString());
        part.setLength(0);
      }
      else
      {
        part.append(c);
      }
    }
    parts.add(part.toString());
    return parts;
  }

  /** The path as a single-quoted PowerShell string. */
  private static String quote(Path file)
  {
    return "'" + file.toAbsolutePath().toString().replace("'", "''") + "'";
  }

  /** Runs a PowerShell command (any error stops it with a failure code) and returns what it printed. */
  private static String powerShell(String command) throws IOException
  {
    if (!OSUtil.isWindows())
    {
      throw new IOException("Authenticode signatures can only be read on Windows");
    }
    ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
      "$ErrorActionPreference = 'Stop'; [Console]::OutputEncoding = [Text.Encoding]::UTF8; " + command);
    builder.redirectErrorStream(true);
    Process process = builder.start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    try
    {
      int exitCode = process.waitFor();
      if (exitCode != 0)
      {
        throw new IOException("PowerShell failed (" + exitCode + "): " + output.trim());
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while waiting for PowerShell");
    }
    return output;
  }
}
