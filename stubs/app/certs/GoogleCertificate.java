package app.certs;

/**
 * Stand-in for the signature library's certificate interface, which CertDataBinder implements.
 */
public interface GoogleCertificate {
}
