package de.drariren.ozgpp.messagelibrary;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Payload types which are allowed within a message, identified by the XHE payload id
 */
@Getter
@RequiredArgsConstructor
public enum PayloadTypes
{

  LETTER_BODY("LetterBody"),

  CONFIDENTIAL_META_DATA("ConfidentialMetaData");

  private final String id;

  /**
   * @param id XHE payload id
   * @return true, if the id is the id of this payload type, ignoring case
   */
  public boolean isId(String id)
  {
    // Case is ignored, so "letterbody" and "LETTERBODY" both identify LETTER_BODY.
    return this.id.equalsIgnoreCase(id);
  }
}
