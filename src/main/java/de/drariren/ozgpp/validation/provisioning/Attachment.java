/*
 * Exposes an attachment's payload id, encrypted symmetric key, symmetric algorithm and public pre
 * key.
 */
package de.drariren.ozgpp.validation.provisioning;

public interface Attachment
{

  String getPayloadId();

  byte[] getEncryptedSymmetricKey();

  String getSymmetricAlgorithm();

  byte[] getPublicPreKey();
}
