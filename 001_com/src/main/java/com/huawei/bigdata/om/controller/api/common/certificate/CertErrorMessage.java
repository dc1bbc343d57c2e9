package com.huawei.bigdata.om.controller.api.common.certificate;

/**
 * Message constants for certificate import failures. CertResponse reuses only
 * IMPORT_CERTIFICATE_FAILED; its other entries carry their own shorter texts, so editing a
 * constant here leaves those responses unchanged.
 */
public interface CertErrorMessage {
  /**
   * An error occurred when importing the certificate file.
   */
  String IMPORT_CERTIFICATE_FAILED = "An error occurred when importing the certificate file.";

  /**
   * Failed to import the certificate file because the size of the certificate
   * file too larger.
   */
  String FILE_SIZE_TOO_LARGER = "Failed to import the certificate file because the size of the certificate"
      + " file too larger.";

  /**
   * Failed to import the certificate file because the certificate file is
   * empty.
   */
  String IMPORT_FILE_IS_EMPTY = "Failed to import the certificate file because the certificate file is empty.";

  /**
   * Failed to import the certificate file because of the certificate file
   * verification failure.
   */
  String VALIDATE_CERTIFICATE_FAILED = "Failed to import the certificate file because of"
      + " the certificate file verification failure.";

  /**
   * Failed to activate the certificate file.
   */
  String ACTIVE_CERTIFICATE_FAILED = "Failed to activate the certificate file.";

  /**
   * Failed to upload the certificate file
   */
  String FAILED_UPLOAD_CERT_FILE = "Failed to upload the certificate file";

  /**
   * Unable to unzip the tar file
   */
  String UNABLE_UNZIP_TAR_FILE = "Unable to unzip the tar file";
}
