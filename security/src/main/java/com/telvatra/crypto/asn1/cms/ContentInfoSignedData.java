/*
 * Base type for a CMS SignedData structure, with static entry points that pick the KALKAN or
 * GAMMA94 implementation from a CryptoProvider and pass the call on to it. parseResult does not
 * take a provider: it copies the message to a temporary file, parses it with GAMMA94, and on any
 * exception parses it again from the file with KALKAN. ParseResult carries a certificate with its
 * signing date out of parsing.
 */
package com.telvatra.crypto.asn1.cms;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.impl.kalkan.asn1.cms.ContentInfoSignedDataImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Container to hold and build SignedData.
 */
public abstract class ContentInfoSignedData extends ASN1StreamedSequence {
    public ContentInfoSignedData(ASN1StreamedStruct.StructElement[] elements) {
        super(elements);
    }

    /**
     * For any provider other than KALKAN or GAMMA94 this returns null rather than throwing, so
     * callers must check the result.
     */
    public static ContentInfoSignedData getInstance(CryptoProvider provider) {
        switch (provider) {
            case KALKAN:
                return new ContentInfoSignedDataImpl();
            case GAMMA94:
                return new com.telvatra.crypto.impl.gamma94.asn1.cms.ContentInfoSignedDataImpl();
            default:
                return null;
        }
    }

    /**
     * Same dispatch as above, with checkSignature handed to the chosen implementation's
     * constructor; unknown providers also yield null.
     */
    public static ContentInfoSignedData getInstance(CryptoProvider provider, boolean checkSignature) {
        switch (provider) {
            case KALKAN:
                return new ContentInfoSignedDataImpl(checkSignature);
            case GAMMA94:
                return new com.telvatra.crypto.impl.gamma94.asn1.cms.ContentInfoSignedDataImpl(checkSignature);
            default:
                return null;
        }
    }

    public abstract void build(InputStream is, OutputStream os, X509Certificate[] chain,
                               PrivateKey[] keys)
            throws CertificateEncodingException,
            InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException,
            IOException;

    public abstract void build(InputStream is, long inputLength, OutputStream os, X509Certificate[] chain,
                               PrivateKey[] keys)
            throws CertificateEncodingException, IOException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException;

    /**
     * Unlike getInstance, an unknown provider here throws NoSuchProviderException.
     */
    public static void extractContents(final InputStream streamIn, final OutputStream out, CryptoProvider provider) throws
            InvalidKeyException, CertificateException, NoSuchProviderException,
            NoSuchAlgorithmException, SignatureException, IOException {
        switch (provider) {
            case KALKAN:
                ContentInfoSignedDataImpl.extractContents(streamIn, out);
                break;
            case GAMMA94:
                com.telvatra.crypto.impl.gamma94.asn1.cms.ContentInfoSignedDataImpl.extractContents(streamIn, out);
                break;
            default:
                throw new NoSuchProviderException();
        }
    }

    /**
     * Tries the GAMMA94 parser first and falls back to the KALKAN parser on any failure.
     */
    public static ParseResult[] parseResult(final InputStream streamIn,
                                            final OutputStream out, boolean checkSignature)
            throws IOException, InvalidKeyException, CertificateException, NoSuchProviderException,
            NoSuchAlgorithmException, SignatureException {
        // Holds the GAMMA94 result; the KALKAN fallback returns directly and never sets it.
        ParseResult[] parsedRes = null;
        // The message is kept in a file, so that the fallback reads it from its start, and the
        // GAMMA94 attempt writes the content to a file, which goes to out only when it succeeds.
        File message = File.createTempFile("signed", ".p7m");
        File content = File.createTempFile("content", ".bin");
        try {
            // The whole input is drained to disk before parsing, so the second attempt can reopen
            // the message from its start.
            Files.copy(streamIn, message.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (InputStream in = new BufferedInputStream(new FileInputStream(message));
                 OutputStream contentOut = new BufferedOutputStream(new FileOutputStream(content))) {
                // When out is null, null is passed on too, so GAMMA94 parses without extracting
                // content.
                parsedRes = com.telvatra.crypto.impl.gamma94.asn1.cms.ContentInfoSignedDataImpl.parseResult(in,
                        out == null ? null : contentOut, checkSignature);
            } catch (Exception ex) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(message))) {
                    // Returning here still runs the finally block, so both temporary files are
                    // deleted on this path as well.
                    return ContentInfoSignedDataImpl.parseResult(in, out, checkSignature);
                }
            }
            // Content reaches out only after GAMMA94 parsing finished without an exception.
            if (out != null) {
                Files.copy(content.toPath(), out);
            }
        } finally {
            // Results of delete are ignored, so a file that cannot be deleted leaves no error.
            message.delete();
            content.delete();
        }

        return parsedRes;
    }

    /**
     * Parse input stream and get cms structure object.
     *
     * @param streamIn       Source of incoming data
     * @param out            In case of attached data - target for extracted data, ignored and can be null otherwise
     */
    public static ParseResult[] parse(final InputStream streamIn,
                                      final OutputStream out, CryptoProvider provider, boolean checkSignature)
            throws IOException, InvalidKeyException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException {
        // The switch has no default; any other provider falls out of it to the exception below. A
        // null provider throws NullPointerException from the enum switch.
        switch (provider) {
            case KALKAN:
                return ContentInfoSignedDataImpl.parse(streamIn, out, checkSignature);
            case GAMMA94:
                return com.telvatra.crypto.impl.gamma94.asn1.cms.ContentInfoSignedDataImpl.parse(streamIn, out, checkSignature);
        }
        throw new NoSuchProviderException();
    }

    /**
     * Immutable pair of certificate and signing date.
     */
    public static class ParseResult {
        public final Date signingDate;
        public final X509Certificate cert;

        public ParseResult(final X509Certificate cert, final Date signingDate) {
            this.cert = cert;
            this.signingDate = signingDate;
        }
    }
}
