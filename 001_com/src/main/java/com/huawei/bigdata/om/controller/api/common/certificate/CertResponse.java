package com.huawei.bigdata.om.controller.api.common.certificate;

import com.huawei.bigdata.om.controller.api.common.data.State;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outcome codes for certificate operations. Only OPERATE_SUCCESS is built with State.COMPLETE;
 * every other constant carries State.FAILED.
 */
@XmlRootElement(name = "CertResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public enum CertResponse {
  OPERATE_SUCCESS(State.COMPLETE, "Operate success."),

  READ_CERTIFICATE_FAILED(State.FAILED, "An error occurred when reading the certificate file."),

  /** An error occurred when importing the certificate file. */
  IMPORT_CERTIFICATE_FAILED(State.FAILED, CertErrorMessage.IMPORT_CERTIFICATE_FAILED),

  /**
   * Failed to import the certificate file because the size of the certificate
   * file too larger.
   */
  FILE_SIZE_TOO_LARGER(State.FAILED, "The size of the certificate file too larger."),

  /**
   * Failed to import the certificate file because the certificate file is
   * empty.
   */
  IMPORT_FILE_IS_EMPTY(State.FAILED, "The certificate file is empty."),

  /**
   * Failed to import the certificate file because of the certificate file
   * verification failure.
   */
  VALIDATE_CERTIFICATE_FAILED(State.FAILED, "The certificate file verification failure."),

  /** Failed to activate the certificate file. */
  ACTIVE_CERTIFICATE_FAILED(State.FAILED, "Failed to activate the certificate file."),

  FAILED_UPLOAD_CERT_FILE(State.FAILED, "Failed to upload the certificate file."),
  UNABLE_UNZIP_TAR_FILE(State.FAILED, "Unable to unzip the tar file."),
  FAILED_GET_CERT_INFO(State.FAILED, "Failed to get cert file info."),
  PROVIDER_TYPE_NOT_SUPPORT(State.FAILED, "Provider supports a CertificateFactorySpi implementation for"
      + " the specified type."),
  INVALID_CERTIFICATE_FILE(State.FAILED, "Invalid certificate file."),
  INVALID_KEYSTORE_FILE(State.FAILED, "Invalid keystore file."),
  CERTIFICATE_FILE_NOT_MATCH(State.FAILED, "key file and cert file do not match."),
  CERTIFICATE_EXPIRED(State.FAILED, "Certificate has been expired."),
  CERTIFICATE_NOT_VALID(State.FAILED, "The certificate is not valid."),
  DISTRIBUTE_FILE_FAILED(State.FAILED, "Failed to connect to a node. Please check the network and try again."),

  LICENSE_IS_INVALID(State.FAILED, "License is invalid. Please import a new license."),

  FILE_TYPE_NOT_VALID(State.FAILED, "The file type is invalid. Please import a the tar file.");

  /**
   * The state is fixed per constant, but the message can be replaced. Each constant is one shared
   * instance, so setMessage changes the text that every later user of that constant sees.
   */
  private final State state;
  private String message;

  CertResponse(State state, String message) {
    this.state = state;
    this.message = message;
  }

  /**
   * True only for OPERATE_SUCCESS, the single constant built with State.COMPLETE.
   */
  public boolean isSuccess() {
    return State.COMPLETE.equals(state);
  }

  public String getMessage() {
    return message;
  }

  public State getSate() {
    return state;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
