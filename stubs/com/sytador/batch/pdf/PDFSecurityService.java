// Stand-in for PDFSecurityService of the com.sytador.batch library, which can't be had here.
package com.sytador.batch.pdf;

import java.io.IOException;

import javafx.concurrent.Service;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * The password handling shared by services that open one PDF file.
 */
public abstract class PDFSecurityService extends Service<Void> {
    private final String password;

    protected PDFSecurityService(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Refuses an encrypted document opened without the owner's rights whose permissions forbid
     * changes; any other encrypted document is saved without its encryption.
     */
    protected void enforceOwnerPermissions(PDDocument document) throws IOException {
        AccessPermission permission = document.getCurrentAccessPermission();
        if (document.isEncrypted() && !permission.isOwnerPermission() && !permission.canModify())
            throw new IOException("The document's permissions forbid changes without the owner's password.");
        document.setAllSecurityToBeRemoved(true);
    }

    /**
     * A refused password becomes a PasswordException, so the caller can ask for the password;
     * anything else is thrown as it is.
     */
    protected void convertException(IOException ex) throws IOException {
        if (ex instanceof InvalidPasswordException)
            throw new PasswordException(ex);
        throw ex;
    }

    public static class PasswordException extends IOException {
        PasswordException(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }
}
