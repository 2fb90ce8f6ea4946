/*
 * Reads an XHE payload document as a stream of StAX events and builds a Payload object from it
 * without first loading the whole document into a tree. Each public parse call hands the work to a
 * new ParsingProcess. Its main loop picks up the basic ID, content type code and encryption
 * indicator. It passes PayloadContent to a chain of nested readers: EncryptedData, then
 * EncryptionProperties, KeyInfo and EncryptedKey, where KeyInfo and EncryptedKey can call each
 * other for nested keys. Every reader pulls from the one shared XMLEventReader and returns the
 * last event it consumed, so its caller carries on right after the inner element. The Base64 text
 * of the data cipher value is decoded into an optional caller stream, while an encrypted key's
 * cipher value is decoded into a byte array on the model.
 */
package de.drariren.ozgpp.validation.upload;

import de.drariren.ozgpp.validation.upload.exception.InvalidPayloadException;

import jakarta.xml.bind.JAXBElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Optional;
import java.util.function.Supplier;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.oasis_open.docs.bdxr.ns.xhe._1.aggregatecomponents.Payload;
import org.oasis_open.docs.bdxr.ns.xhe._1.aggregatecomponents.PayloadContentType;
import org.oasis_open.docs.bdxr.ns.xhe._1.basiccomponents.ContentTypeCode;
import org.oasis_open.docs.bdxr.ns.xhe._1.basiccomponents.ID;
import org.oasis_open.docs.bdxr.ns.xhe._1.basiccomponents.InstanceEncryptionIndicator;
import org.w3._2000._09.xmldsig_.KeyInfo;
import org.w3._2000._09.xmldsig_.ObjectFactory;
import org.w3._2001._04.xmlenc_.CipherData;
import org.w3._2001._04.xmlenc_.EncryptedData;
import org.w3._2001._04.xmlenc_.EncryptedKey;
import org.w3._2001._04.xmlenc_.EncryptionMethodType;
import org.w3._2001._04.xmlenc_.EncryptionProperties;
import org.w3._2001._04.xmlenc_.EncryptionProperty;

/**
 * Holds one XMLInputFactory for its whole lifetime. Every parse sets the DTD, entity and resolver
 * settings on it again, so a factory handed in by a supplier is changed for all its other users
 * too.
 */
@Slf4j
public class PayloadStreamParser {

    private final XMLInputFactory xmlInputFactory;

    public PayloadStreamParser() {

        // XMLInputFactory.newInstance picks the StAX implementation configured on the platform.
        this(XMLInputFactory::newInstance);
    }

    public PayloadStreamParser(Supplier<XMLInputFactory> xmlInputFactorySupplier) {

        xmlInputFactory = xmlInputFactorySupplier.get();
        // The assert only runs when assertions are enabled with -ea. Otherwise a supplier that
        // returns null goes unnoticed until the first parse fails with a NullPointerException.
        assert xmlInputFactory != null;
    }

    /**
     * With no output stream, the EncryptedData's CipherData is set but stays empty.
     */
    public Payload parse(InputStream inputStream)
            throws IOException {

        return parse(inputStream, Optional.empty());
    }

    /**
     * When cipherDataOutputStream is present, the decoded bytes of the EncryptedData cipher value
     * are written to it. XMLStreamException from unreadable XML is logged and rethrown as
     * InvalidPayloadException. IOException from the stream passes through, as do runtime
     * exceptions such as a NullPointerException from a missing required attribute.
     */
    public Payload parse(InputStream inputStream, Optional<OutputStream> cipherDataOutputStream)
            throws IOException {

        try {
            // ParsingProcess keeps its reading state in method locals, so only the factory is
            // shared between calls.
            return new ParsingProcess(cipherDataOutputStream, xmlInputFactory).parse(inputStream);
        } catch (XMLStreamException e) {
            log.error("Invalid payload: {}", e.getMessage());
            // The full stack trace is logged only at trace level; the error line carries just the
            // message.
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }

            // The cause is not attached, so callers only see this fixed message.
            throw new InvalidPayloadException("xml body can't read.");
        }
    }

    /**
     * Lombok generates the constructor from the two final fields in declaration order, output
     * stream first.
     */
    @RequiredArgsConstructor
    private static class ParsingProcess {

        /**
         * These are local names only; namespaces are checked by separate helpers.
         */
        public static final String ENCRYPTION_METHOD = "EncryptionMethod";

        public static final String CIPHER_DATA = "CipherData";

        public static final String KEY_INFO = "KeyInfo";

        /**
         * Resolves every entity to an empty stream.
         */
        private static final XMLResolver NO_OP_XML_RESOLVER = ((publicId, systemId, base, ns) -> InputStream.nullInputStream());

        /**
         * An empty value means the data cipher value is not read at all.
         */
        private final Optional<OutputStream> cipherDataOutputStream;

        private final XMLInputFactory xmlInputFactory;

        /**
         * Walks the document until the EndDocument event and returns the filled Payload. It
         * returns null if the reader runs out of events before that event.
         */
        public Payload parse(InputStream inputStream)
                throws IOException, XMLStreamException {

            // Disable DTDs and external entities to prevent XXE attacks
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setXMLResolver(NO_OP_XML_RESOLVER);

            // The properties above apply to readers created after they are set, so they must come
            // before this call.
            final XMLEventReader eventReader = xmlInputFactory.createXMLEventReader(inputStream);

            // Each of these stays null until its first element is seen.
            // isLocalPartAndNextElementIsNull then rejects later elements of the same name, so
            // only the first occurrence counts.
            Payload payload = null;
            ID id = null;
            ContentTypeCode contentTypeCode = null;
            InstanceEncryptionIndicator instanceEncryptionIndicator = null;

            XMLEvent event;
            PayloadContentType payloadContentType = null;

            while (eventReader.hasNext()) {
                event = eventReader.nextEvent();

                // payload is created on the StartDocument event; the setters below are guarded in
                // case no such event came first.
                if (event.isStartDocument()) {
                    payload = new Payload();
                }

                if (event.isStartElement()) {
                    final StartElement startElement = event.asStartElement();

                    // Matching uses the namespace URI and the local name, so the prefix used in
                    // the document does not matter. Any BasicComponents ID the main loop sees is
                    // taken, not only one directly under the root.
                    if (isNamespace("http://docs.oasis-open.org/bdxr/ns/XHE/1/BasicComponents", startElement)) {

                        if (isLocalPartAndNextElementIsNull("ID", startElement, id)) {
                            id = new ID();

                            // The event right after the start tag is taken as the value.
                            // getCharacters returns null when that event is not text, for example
                            // for an empty element whose next event is its end tag.
                            event = eventReader.nextEvent();
                            id.setValue(getCharacters(event));

                            if (payload != null) {
                                payload.setID(id);
                            }
                        } else if (isLocalPartAndNextElementIsNull("ContentTypeCode", startElement, contentTypeCode)) {
                            contentTypeCode = new ContentTypeCode();

                            event = eventReader.nextEvent();
                            contentTypeCode.setValue(getCharacters(event));

                            if (payload != null) {
                                payload.setContentTypeCode(contentTypeCode);
                            }
                        } else if (isLocalPartAndNextElementIsNull("InstanceEncryptionIndicator", startElement,
                                                                   instanceEncryptionIndicator)) {
                            instanceEncryptionIndicator = new InstanceEncryptionIndicator();

                            event = eventReader.nextEvent();
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // "1", "yes", or the null from an empty element all give false.
                            instanceEncryptionIndicator.setValue(Boolean.parseBoolean(getCharacters(event)));

                            if (payload != null) {
                                payload.setInstanceEncryptionIndicator(instanceEncryptionIndicator);
                            }
                        }
                    }

                    if (isNamespace("http://docs.oasis-open.org/bdxr/ns/XHE/1/AggregateComponents", startElement)) {

                        if (isLocalPartAndNextElementIsNull("PayloadContent", startElement, payloadContentType)) {
                            payloadContentType = new PayloadContentType();

                            // Reassigning event keeps it pointing at the last consumed event, the
                            // PayloadContent end tag, so the end-document check below tests that
                            // event and not the start tag.
                            event = readPayloadContent(eventReader, event, payloadContentType);

                            if (payload != null) {
                                payload.setPayloadContent(payloadContentType);
                            }
                        }
                    }
                }

                // Returning here stops reading at the document end. A reader that never reports
                // EndDocument falls through to the null below.
                if (event.isEndDocument()) {
                    return payload;
                }
            }

            return null;
        }

        private static String getCharacters(XMLEvent event) {
            if (event.isCharacters()) {
                return event.asCharacters().getData();
            }
            return null;
        }

        /**
         * Reads events inside PayloadContent until an end tag with local name PayloadContent in
         * any namespace, and returns that end event. The first xenc EncryptedData is read fully
         * and added to the content list; later EncryptedData elements and all other children are
         * passed over.
         */
        private XMLEvent readPayloadContent(XMLEventReader eventReader, XMLEvent event,
                PayloadContentType payloadContentType)
                throws XMLStreamException, IOException {

            XMLEvent actualEvent = event;
            EndElement endElement;
            StartElement startElement;
            EncryptedData encryptedData = null;

            while (eventReader.hasNext()) {
                actualEvent = eventReader.nextEvent();

                if (actualEvent.isStartElement()) {
                    startElement = actualEvent.asStartElement();

                    if (isXmlEncNamespace(startElement) &&
                                isLocalPartAndNextElementIsNull("EncryptedData", startElement, encryptedData)) {
                        encryptedData = getEncryptedData(startElement);

                        // readEncryptedData consumes up to the EncryptedData end tag, so none of
                        // its children reach this loop.
                        actualEvent = readEncryptedData(eventReader, actualEvent, encryptedData);

                        payloadContentType.getContent()
                                          .add(encryptedData);
                    }

                }

                if (actualEvent.isEndElement()) {
                    endElement = actualEvent.asEndElement();

                    if (isLocalPart("PayloadContent", endElement)) {
                        break;
                    }
                }
            }

            return actualEvent;
        }

        /**
         * Fills the given EncryptedData from its children until an end tag named EncryptedData,
         * and returns that event. Each kind of child is taken at most once, tracked by the locals
         * below.
         */
        private XMLEvent readEncryptedData(XMLEventReader eventReader, XMLEvent event,
                EncryptedData encryptedData)
                throws XMLStreamException, IOException {

            XMLEvent actualEvent = event;
            StartElement startElement;
            EndElement endElement;
            EncryptionMethodType encryptionMethod = null;
            CipherData cipherData = null;
            EncryptionProperties encryptionProperties = null;
            KeyInfo keyInfo = null;

            while (eventReader.hasNext()) {
                actualEvent = eventReader.nextEvent();

                if (actualEvent.isStartElement()) {
                    startElement = actualEvent.asStartElement();

                    if (isXmlEncNamespace(startElement)) {

                        if (isLocalPartAndNextElementIsNull(ENCRYPTION_METHOD, startElement, encryptionMethod)) {
                            // getEncryptionMethodType needs the Algorithm attribute. Without it,
                            // getAttributeByName returns null and getValue throws
                            // NullPointerException.
                            encryptionMethod = getEncryptionMethodType(startElement);

                            encryptedData.setEncryptionMethod(encryptionMethod);

                        } else if (isLocalPartAndNextElementIsNull(CIPHER_DATA, startElement, cipherData)) {
                            cipherData = new CipherData();

                            // Without a stream, the CipherValue events are left to this loop,
                            // which passes over them because CipherValue matches none of the names
                            // here.
                            if (cipherDataOutputStream.isPresent()) {
                                actualEvent = readCipherData(cipherDataOutputStream.get(), eventReader, actualEvent);
                            }

                            // The CipherData object never holds the value itself; the data bytes
                            // exist only in the caller's stream.
                            encryptedData.setCipherData(cipherData);

                        } else if (isLocalPartAndNextElementIsNull(EncryptionProperties.class.getSimpleName(),
                                                                   startElement, encryptionProperties)) {

                            encryptionProperties = new EncryptionProperties();

                            actualEvent = readEncryptionProperties(eventReader, actualEvent, encryptionProperties);

                            encryptedData.setEncryptionProperties(encryptionProperties);
                        }
                    }

                    // This check sits outside the xenc block because KeyInfo belongs to the XML
                    // Signature namespace.
                    if (isXmlDsigNamespace(startElement) &&
                                isLocalPartAndNextElementIsNull(KEY_INFO, startElement, keyInfo)) {
                        keyInfo = new KeyInfo();
                        actualEvent = readKeyInfo(eventReader, actualEvent, keyInfo);
                        encryptedData.setKeyInfo(keyInfo);
                        // continue skips the end-tag check: the returned event is the KeyInfo end
                        // tag and cannot close EncryptedData.
                        continue;
                    }
                }

                if (actualEvent.isEndElement()) {
                    endElement = actualEvent.asEndElement();

                    // End tags are matched by local name alone, so the first end tag named
                    // EncryptedData in any namespace ends this element.
                    if (isLocalPart(EncryptedData.class.getSimpleName(), endElement)) {
                        break;
                    }
                }
            }
            return actualEvent;

        }

        /**
         * Only the first EncryptionProperty child is added, because the null check on
         * encryptionProperty fails once it is set. The loop ends at the EncryptionProperties end
         * tag.
         */
        private XMLEvent readEncryptionProperties(XMLEventReader eventReader, XMLEvent event,
                EncryptionProperties encryptionProperties)
                throws XMLStreamException {

            XMLEvent actualEvent = event;
            StartElement startElement;
            EndElement endElement;
            EncryptionProperty encryptionProperty = null;

            while (eventReader.hasNext()) {
                actualEvent = eventReader.nextEvent();

                if (actualEvent.isStartElement()) {
                    startElement = actualEvent.asStartElement();

                    if (isXmlEncNamespace(startElement) &&
                                isLocalPartAndNextElementIsNull(EncryptionProperty.class.getSimpleName(),
                                                                startElement, encryptionProperty)) {

                        encryptionProperty = getEncryptionProperty(startElement);

                        encryptionProperties.getEncryptionProperties()
                                            .add(encryptionProperty);
                    }
                }

                if (actualEvent.isEndElement()) {
                    endElement = actualEvent.asEndElement();

                    if (isLocalPart(EncryptionProperties.class.getSimpleName(), endElement)) {
                        break;
                    }
                }
            }
            return actualEvent;
        }

        /**
         * Both the Target and Id attributes must be present; a missing one makes getValue throw
         * NullPointerException.
         */
        private static EncryptionProperty getEncryptionProperty(StartElement startElement) {
            final EncryptionProperty encryptionProperty = new EncryptionProperty();
            final Attribute target = startElement.getAttributeByName(new QName("Target"));
            encryptionProperty.setTarget(target.getValue());

            final Attribute id = startElement.getAttributeByName(new QName("Id"));
            encryptionProperty.setId(id.getValue());

            return encryptionProperty;
        }

        /**
         * Decodes the Base64 text of the first xenc CipherValue into raw bytes on outputStream;
         * for example, the text "AQID" becomes the bytes 01 02 03. Reading stops at the
         * CipherValue end tag, or at the CipherData end tag if no CipherValue came, and that end
         * event is returned.
         */
        private XMLEvent readCipherData(OutputStream outputStream, XMLEventReader eventReader, XMLEvent event)
                throws XMLStreamException, IOException {

            XMLEvent actualEvent = event;
            EndElement endElement;
            StartElement startElement;
            // start becomes true only at the CipherValue start, so text before it, such as
            // whitespace inside CipherData, is not written.
            boolean start = false;
            // A Base64OutputStream built with doEncode false decodes whatever is written to it.
            // The writer turns characters into bytes with the default charset.
            final OutputStreamWriter writer = new OutputStreamWriter(new Base64OutputStream(outputStream, false));

            // Closing the writer closes the Base64 stream, which decodes any last buffered
            // characters and then closes outputStream as well.
            try (writer) {

                while (eventReader.hasNext()) {
                    actualEvent = eventReader.nextEvent();

                    if (actualEvent.isStartElement()) {
                        startElement = actualEvent.asStartElement();

                        if (isXmlEncNamespace(startElement) &&
                                    isLocalPart("CipherValue", startElement)
                                    && !start) {
                            // Moving to the next event keeps the start tag out of the output. The
                            // event now in hand is the first text chunk, or the CipherValue end
                            // tag for an empty element, and the checks below handle it in this
                            // same pass.
                            actualEvent = eventReader.nextEvent();

                            start = true;
                        }
                    }

                    if (actualEvent.isEndElement()) {
                        endElement = actualEvent.asEndElement();

                        if (isLocalPart(CIPHER_DATA, endElement)) {
                            break;
                        }
                        // Ending at CipherValue leaves the CipherData end tag to the caller's
                        // loop.
                        if (start && isLocalPart("CipherValue", endElement)) {
                            break;
                        }
                    }

                    // Every text chunk is written and flushed, so a value split into several
                    // character events is decoded in full.
                    if (start && actualEvent.isCharacters()) {
                        actualEvent.writeAsEncodedUnicode(writer);
                        writer.flush();
                    }
                }
            }

            return actualEvent;
        }

        /**
         * Fills keyInfo with its EncryptedKey and KeyName children until an end tag named KeyInfo,
         * and returns that event. This method and readEncryptedKey call each other, so a key
         * inside a nested KeyInfo is read by a fresh call with its own local state.
         */
        private XMLEvent readKeyInfo(XMLEventReader eventReader, XMLEvent event, KeyInfo keyInfo)
                throws XMLStreamException, IOException {

            XMLEvent actualEvent = event;
            EndElement endElement;
            StartElement startElement;
            boolean startKeyName = false;
            EncryptedKey encryptedKey = null;
            JAXBElement<String> keyName = null;
            StringWriter writer = null;

            while (eventReader.hasNext()) {
                actualEvent = eventReader.nextEvent();

                if (actualEvent.isStartElement()) {
                    startElement = actualEvent.asStartElement();

                    // readEncryptedKey consumes up to the EncryptedKey end tag, including any
                    // KeyInfo inside it, so that inner KeyInfo end tag never reaches the check
                    // below.
                    if (isXmlEncNamespace(startElement) &&
                                isLocalPartAndNextElementIsNull(EncryptedKey.class.getSimpleName(), startElement,
                                                                encryptedKey)) {
                        encryptedKey = new EncryptedKey();

                        actualEvent = readEncryptedKey(eventReader, actualEvent, encryptedKey);
                        keyInfo.getContent()
                               .add(encryptedKey);
                    }
                    // writer also serves as the first-occurrence marker: once a KeyName has
                    // started, later KeyName starts no longer match.
                    if (isXmlDsigNamespace(startElement) &&
                                isLocalPartAndNextElementIsNull("KeyName", startElement, writer)) {
                        writer = new StringWriter();
                        // The start tag is skipped and the next event is handled in this same
                        // pass. An empty KeyName therefore yields its end tag at once and gives an
                        // empty name.
                        actualEvent = eventReader.nextEvent();

                        startKeyName = true;
                    }
                }

                if (actualEvent.isEndElement()) {
                    endElement = actualEvent.asEndElement();

                    // startKeyName is cleared before the write check below, so the end tag itself
                    // is not written into the name.
                    if (isXmlDsigNamespace(endElement) &&
                                isLocalPart("KeyName", endElement)) {

                        startKeyName = false;
                        // The collected text is trimmed, so "  key-1 " becomes "key-1".
                        keyName = new ObjectFactory().createKeyName(writer.toString()
                                                                          .trim());
                        keyInfo.getContent()
                               .add(keyName);
                    }

                    if (isLocalPart(KeyInfo.class.getSimpleName(), endElement)) {
                        break;
                    }
                }

                // While inside KeyName, every event, text or not, is written to writer in its
                // encoded form.
                if (startKeyName) {
                    actualEvent.writeAsEncodedUnicode(writer);
                    writer.flush();
                }

            }
            return actualEvent;
        }

        /**
         * Fills encryptedKey from its EncryptionMethod, CipherData and nested KeyInfo children
         * until an end tag named EncryptedKey. Unlike EncryptedData, its cipher value is always
         * read, whether or not an output stream was given.
         */
        private XMLEvent readEncryptedKey(XMLEventReader eventReader, XMLEvent event, EncryptedKey encryptedKey)
                throws XMLStreamException, IOException {

            XMLEvent actualEvent = event;
            StartElement startElement;
            EndElement endElement;
            EncryptionMethodType encryptionMethod = null;
            CipherData cipherData = null;
            KeyInfo keyInfo = null;
            Attribute algorithm;

            while (eventReader.hasNext()) {
                actualEvent = eventReader.nextEvent();

                if (actualEvent.isStartElement()) {

                    startElement = actualEvent.asStartElement();

                    if (isXmlEncNamespace(startElement)) {

                        if (isLocalPartAndNextElementIsNull(ENCRYPTION_METHOD, startElement, encryptionMethod)) {

                            encryptionMethod = new EncryptionMethodType();
                            // The Algorithm attribute is required here too; without it, getValue
                            // throws NullPointerException.
                            algorithm = startElement.getAttributeByName(new QName("Algorithm"));
                            encryptionMethod.setAlgorithm(algorithm.getValue());
                            encryptedKey.setEncryptionMethod(encryptionMethod);

                        } else if (isLocalPartAndNextElementIsNull(CIPHER_DATA, startElement, cipherData)) {

                            cipherData = new CipherData();

                            // readCipherData closes this stream itself, which finishes the Base64
                            // decoding. Closing a ByteArrayOutputStream has no effect, so
                            // toByteArray still returns every decoded byte.
                            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                                actualEvent = readCipherData(outputStream, eventReader, actualEvent);
                                cipherData.setCipherValue(outputStream.toByteArray());
                                encryptedKey.setCipherData(cipherData);
                            }
                        }
                    }
                    if (isXmlDsigNamespace(startElement) &&
                                isLocalPartAndNextElementIsNull(KEY_INFO, startElement, keyInfo)) {
                        keyInfo = new KeyInfo();
                        actualEvent = readKeyInfo(eventReader, actualEvent, keyInfo);
                        encryptedKey.setKeyInfo(keyInfo);
                        continue;
                    }
                }

                if (actualEvent.isEndElement()) {
                    endElement = actualEvent.asEndElement();

                    if (isLocalPart(EncryptedKey.class.getSimpleName(), endElement)) {
                        break;
                    }
                }

            }

            return actualEvent;
        }

        private static EncryptionMethodType getEncryptionMethodType(StartElement startElement) {
            final EncryptionMethodType encryptionMethod = new EncryptionMethodType();
            final Attribute algorithm = startElement.getAttributeByName(new QName("Algorithm"));
            encryptionMethod.setAlgorithm(algorithm.getValue());
            return encryptionMethod;
        }

        /**
         * The Id and MimeType attributes must both be present. If either is missing, getValue
         * throws NullPointerException, which parse does not turn into InvalidPayloadException.
         */
        private static EncryptedData getEncryptedData(StartElement startElement) {
            final EncryptedData encryptedData = new EncryptedData();
            final Attribute id = startElement.getAttributeByName(new QName("Id"));
            encryptedData.setId(id.getValue());
            final Attribute mimeType = startElement.getAttributeByName(new QName("MimeType"));
            encryptedData.setMimeType(mimeType.getValue());
            return encryptedData;
        }

        /**
         * True only when the local name matches and the slot passed in is still null. Callers pass
         * the variable they fill next, so an element is taken only on its first occurrence; for
         * example, a second ID start finds id already set and returns false.
         */
        private static boolean isLocalPartAndNextElementIsNull(String localPart, StartElement startElement,
                Object undefinedElement) {

            return isLocalPart(localPart, startElement) && undefinedElement == null;
        }

        /**
         * Compares local names only and ignores the namespace; every end-tag check in this class
         * works this way.
         */
        private static boolean isLocalPart(String localPart, EndElement endElement) {

            return localPart.equals(endElement.getName()
                                              .getLocalPart());
        }

        private static boolean isLocalPart(String localPart, StartElement startElement) {

            return localPart.equals(startElement.getName()
                                                .getLocalPart());
        }

        /**
         * Namespace URIs are compared exactly, so a URI without the trailing "#" does not match.
         */
        private static boolean isXmlEncNamespace(StartElement startElement) {

            return isNamespace("http://www.w3.org/2001/04/xmlenc#", startElement);
        }

        private static boolean isXmlDsigNamespace(StartElement startElement) {

            return isNamespace("http://www.w3.org/2000/09/xmldsig#", startElement);
        }

        private static boolean isXmlDsigNamespace(EndElement endElement) {

            return isNamespace("http://www.w3.org/2000/09/xmldsig#", endElement);
        }

        private static boolean isNamespace(String ns, StartElement startElement) {

            return ns.equals(startElement.getName()
                                         .getNamespaceURI());
        }

        private static boolean isNamespace(String ns, EndElement endElement) {

            return ns.equals(endElement.getName()
                                       .getNamespaceURI());
        }
    }

}
