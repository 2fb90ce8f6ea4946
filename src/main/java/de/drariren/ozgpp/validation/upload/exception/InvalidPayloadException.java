package de.drariren.ozgpp.validation.upload.exception;

import de.drariren.ozgpp.validation.exception.BaseUploadValidationException;

import lombok.ToString;

/**
 * The exception is thrown, when a payload is invalid.
 */
@ToString
public class InvalidPayloadException extends BaseUploadValidationException {

  /**
   * The message is passed unchanged to BaseUploadValidationException.
   */
  public InvalidPayloadException(String message) {
    super(message);
  }
}
