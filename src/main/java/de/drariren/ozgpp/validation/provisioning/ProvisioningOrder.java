/*
 * Exposes an order's attachments, typed by a subtype of the attachment interface.
 */
package de.drariren.ozgpp.validation.provisioning;

import java.util.List;

public interface ProvisioningOrder<A extends Attachment>
{
  List<A> getAttachments();
}
