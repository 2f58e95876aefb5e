package ch.abacus.abaclient.launcher;

/**
 * Which certificates a HTTPS connection trusts.
 */
public enum TrustLevel
{
  RootCertifcates,
  InstalledCertificates,
  /**
   * Only this level uses the accepted certificates; setTrustManger treats every other level as the
   * root certificates.
   */
  AcceptedCertificates,
  Untrusted
}
