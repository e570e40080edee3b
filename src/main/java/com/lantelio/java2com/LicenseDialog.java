/*
 * Shows an AWT window where a user enters a company, contact email and 32-character license code,
 * checks the code against a digest computed from the other two entries, and saves or loads those
 * three strings as a serialized object. The window parts are transient and built lazily by
 * buildUi, which isValid, show and the listeners all depend on; only company, contactEmail and
 * licenseCode survive serialization. A successful isValid stores the digest bytes that
 * writeLicense later combines with a class path to print a derived record. One instance listens to
 * every button and text field, so all edits and clicks come back here.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * Serializable so the save and load buttons can write and read an instance; the three
 * non-transient strings are the only persisted state.
 */
class LicenseDialog implements Serializable, ActionListener, TextListener {
    String company = "";
    String contactEmail = "";
    String licenseCode = "";

    /**
     * Last directory and file chosen in a file dialog, used to preselect the next save or load
     * dialog; null until the first choice.
     */
    transient String
        directory,
        fileName;
    transient Button
        loadButton,
        saveButton,
        closeButton;
    transient Frame
        frame;
    transient TextField
        emailField,
        companyField,
        codeField;

    /**
     * Digest bytes from the last successful isValid; writeLicense feeds its first 16 bytes into a
     * second digest, and it keeps its old value when validation fails.
     */
    transient byte
        []digest;

    /**
     * Fires on each edit in any of the three fields, so the save button is enabled only while the
     * current entries pass validation.
     */
    public void textValueChanged(TextEvent te) {
        saveButton.setEnabled(isValid());
    }

    /**
     * Reads the text fields rather than the stored strings, so it calls buildUi first to make sure
     * they exist; on success it also commits the trimmed values and the digest, which is how
     * writeLicense sees current input.
     */
    boolean isValid() {
        buildUi();

        String
            _company = companyField.getText().trim(),
            _contactEmail = emailField.getText().trim(),
            _licenseCode = codeField.getText().trim();

        // The code must be exactly 32 characters because it is read as 16 two-digit hex pairs; an
        // empty company or email fails before any digest work.
        if (_company.length() == 0 || _contactEmail.length() == 0 ||
            _licenseCode.length() != 32)
            return false;

        String
            sequence =
                decodeString("") +
                _company + decodeString("") +
                _contactEmail + decodeString("");
        // getBytes uses the platform default charset, so non-ASCII company or email text can give
        // different bytes on different systems.
        byte
            []source = sequence.getBytes();

        // The last five bytes are overwritten after the user text is joined in, so the digest
        // input always ends with the same five bytes.
        source[source.length - 4] = 'e';
        source[source.length - 2] = 'u';
        source[source.length - 5] = 'x';
        source[source.length - 3] = 'n';
        source[source.length - 1] = '!';

        Digest
            md = new Digest();

        // The digest object is used in the order init, update, finish; finish returns the bytes
        // compared below.
        md.init();
        md.update(source, source.length);
        byte []digest1 = md.finish();

        // the license code is the hex form of the first 16 digest bytes
        for (int i = 0; i < 16; i++) {
            byte b;
            try {
                // Each pair is parsed as an int and narrowed to a signed byte to match the
                // digest's signed bytes: "ff" gives 255, then byteValue() gives -1, which equals a
                // digest byte of 0xff.
                b = Integer.valueOf(_licenseCode.substring(i * 2, i * 2 + 2),
                                    16).byteValue();
            } catch (NumberFormatException nfe) {
                return false;   // not a hex code
            }

            // Any mismatch returns before the fields are updated, so a failed check leaves the
            // previously accepted values and digest in place.
            if (digest1[i] != b)
                return false;
        }
        company = _company;
        contactEmail = _contactEmail;
        licenseCode = _licenseCode;
        digest = digest1;
        return true;
    }

    /**
     * Each branch tests the event source against the buttons built in buildUi; close only hides
     * the frame, keeping its state for the next show.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == closeButton)
            frame.setVisible(false);

        if (e.getSource() == saveButton) {
            FileDialog
                fd = new FileDialog(frame, Messages.SAVE_LICENSE_DIALOG_TITLE,
                                    FileDialog.SAVE);

            fd.setDirectory(directory);
            fd.setFile(fileName);
            fd.show();

            // A null file name means the user cancelled the dialog, so nothing is written and the
            // remembered location is kept.
            if (fd.getFile() == null)
                return;

            directory = fd.getDirectory();
            fileName = fd.getFile();

            try {
                File
                    file = new File(fd.getDirectory(), fd.getFile());
                ObjectOutputStream
                    oos = new ObjectOutputStream(new FileOutputStream(file));
                // Writing this whole object stores only the three strings, since the window, path
                // and digest fields are transient; write failures are ignored.
                oos.writeObject(this);
                oos.close();
            }
            catch (IOException ioe) {}
        }
        if (e.getSource() == loadButton) {
            FileDialog
                fd = new FileDialog(frame, Messages.LOAD_LICENSE_DIALOG_TITLE,
                                    FileDialog.LOAD);

            fd.setDirectory(directory);
            fd.setFile(fileName);
            fd.show();

            if (fd.getFile() == null)
                return;

            directory = fd.getDirectory();
            fileName = fd.getFile();

            try {
                File
                    file = new File(directory, fileName);
                ObjectInputStream
                    ois = new ObjectInputStream(new FileInputStream(file)) {
                        // While reading, any class name other than LicenseDialog or String is
                        // rejected and proxy classes are refused; the resulting exception ends in
                        // the empty catch below.
                        protected Class resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            if (!name.equals(LicenseDialog.class.getName()) &&
                                !name.equals(String.class.getName()))
                                throw new InvalidClassException(name);
                            return super.resolveClass(desc);
                        }

                        protected Class resolveProxyClass(String[] interfaces)
                            throws IOException, ClassNotFoundException {
                            throw new InvalidClassException("proxy");
                        }
                    };
                LicenseDialog
                    dialog = (LicenseDialog)ois.readObject();

                ois.close();

                // Loaded strings are copied into this live instance and its fields rather than
                // replacing it, because the frame and listeners belong to this object; the digest
                // is not recomputed here but on the next isValid call.
                company = dialog.company;
                contactEmail = dialog.contactEmail;
                licenseCode = dialog.licenseCode;

                companyField.setText(company);
                emailField.setText(dialog.contactEmail);
                codeField.setText(dialog.licenseCode);
            }
            catch (Exception ioe) {}
        }
    }

    /**
     * Prints three fixed lines when the entries don't validate; otherwise prints a company line
     * and two lines of decimal byte values: a digest over the company, class path and stored
     * license digest, then the stored digest itself.
     */
    void writeLicense(PrintStream ps, String classPath) throws IOException {
        try {
            // Calling isValid here both checks the current field text and refreshes digest, which
            // the second update below needs.
            if (!isValid()) {
                ps.println(decodeString(""));
                ps.println(decodeString(""));
                ps.println(decodeString(""));
                return;
            }
            ps.println(decodeString("") + company +
                       decodeString(""));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String sequence =
                decodeString("") + company +
                decodeString("") + classPath + decodeString("");
            byte[] source = sequence.getBytes();

            // The first byte is replaced with 7 after the string is encoded, so the digest input
            // always starts with that value.
            source[0] = 7;

            Digest md = new Digest();

            md.init();
            md.update(source, source.length);
            // Chaining the license digest after the class-path bytes makes the printed value
            // depend on both the validated license and the given class path.
            md.update(digest, 16);
            byte []digest1 = md.finish();

            ps.print(decodeString(""));
            // Bytes go through int string conversion, so they appear signed, e.g. 0xff prints as
            // -1.
            for (int i = 0; i < digest1.length; i++)
                ps.print(digest1[i] + decodeString(""));
            ps.println(decodeString(""));
            ps.print(decodeString(""));
            for (int i = 0; i < digest.length; i++)
                ps.print(digest[i] + decodeString(""));
            ps.println(decodeString(""));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per instance: a non-null loadButton marks the window as built. After
     * deserialization all transient fields are null again, so the window is rebuilt and seeded
     * from the loaded strings.
     */
    void buildUi() {
        if (loadButton != null)
            return;
        loadButton = new Button(Messages.LOAD);
        saveButton = new Button(Messages.SAVE);
        closeButton = new Button(Messages.CLOSE);
        frame = new Frame(Messages.LICENSE_INFORMATION);
        emailField = new TextField(contactEmail, 40);
        companyField = new TextField(company, 40);
        codeField = new TextField(licenseCode, 40);

        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        // These shared constraints make each text field and the button panel end its row and
        // stretch horizontally; the labels keep default constraints and sit to the left of their
        // fields.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        frame.setLayout(gridBagLayout);

        frame.add(new Label(Messages.COMPANY));
        frame.add(companyField);
        gridBagLayout.setConstraints(companyField, constraints);
        frame.add(new Label(Messages.CONTACT_EMAIL));
        frame.add(emailField);
        gridBagLayout.setConstraints(emailField, constraints);
        frame.add(new Label(Messages.LICENSE_CODE));
        frame.add(codeField);
        gridBagLayout.setConstraints(codeField, constraints);

        Container
            buttonPanel = new Panel();

        buttonPanel.add(loadButton, decodeString(""));
        buttonPanel.add(saveButton, decodeString(""));
        buttonPanel.add(closeButton, decodeString(""));
        frame.add(buttonPanel);
        gridBagLayout.setConstraints(buttonPanel, constraints);
        frame.pack();

        // Listeners are attached after layout so this one instance handles every click and text
        // change.
        loadButton.addActionListener(this);
        saveButton.addActionListener(this);
        closeButton.addActionListener(this);
        emailField.addTextListener(this);
        companyField.addTextListener(this);
        codeField.addTextListener(this);
    }

    /**
     * Save starts enabled only if the current entries already validate, since no text event has
     * fired yet.
     */
    void show() {
        buildUi();
        saveButton.setEnabled(isValid());
        frame.setVisible(true);
    }

    /**
     * XORs each character with one of five fixed values chosen by its position modulo 5, so
     * applying it twice restores the input.
     */
    private static String decodeString(String s) {
        char[] charArray = s.toCharArray();
        for (int x = 0, n = charArray.length; x < n; ++x) {
            charArray[x] ^=
                ( x % 5 == 0 ? 0x09 : x % 5 == 1 ? 0x0c : x % 5 ==
                 2 ? 0x28 : x % 5 == 3 ? 0x26 : 0x4e);
        }
        return new String(charArray);
    }
}
