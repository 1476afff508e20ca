/*
 * Builds a Swing form that collects license settings and passes them, with a chosen private key
 * file and output path, to EnterpriseLicenseGenerator. The constructor lays out one labelled row
 * per field described by LicenseDescriptor. It then seeds the capabilities and expiration fields
 * and attaches listeners to the two radio groups, so those fields follow the selected product and
 * license type. Button clicks reach actionPerformed, which routes to generation or to one of two
 * file browsers. Generation reads every field, confirms overwrites and checks the Trial expiration
 * window before calling the generator, while both browsers share one JFileChooser and a folder
 * remembered in user preferences.
 */
package com.tc.license.generator.gui;

import com.tc.license.Capability;
import com.tc.license.License;
import com.tc.license.generator.EnterpriseLicenseGenerator;
import com.tc.license.util.LicenseDescriptor;
import com.tc.license.util.LicenseField;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

public class LicenseGeneratorFrame extends JFrame implements ActionListener {
  /**
   * Days ahead used to prefill the expiration date when Trial is chosen; it stays below MAX_DAYS,
   * so the prefilled value passes validateExpirationDate.
   */
  private final static int               DEFAULT_DAYS          = 30;
  /**
   * Upper limit, in days from the current moment, that validateExpirationDate allows for a Trial
   * expiration date.
   */
  private final static int               MAX_DAYS              = 90;

  private final JTextField               licenseNumberTextField;
  private final JTextField               licenseeTextField;
  private final JTextField               maxClientsTextField;
  private final JTextField               expirationDateTextField;
  private final JTextField               capabilitiesTextField;
  private final JButton                  generateButton;
  private final JButton                  pkBrowseButton;
  private final JButton                  outBrowseButton;

  private final JTextField               privateKeyTextField;
  private final JTextField               outputFileTextField;
  /**
   * Radio group whose action commands drive handleLicenseTypeComponent; any choice other than
   * Trial or Commercial makes that handler throw.
   */
  private final RadioButtonComponent     licenseTypeComp;
  private final RadioButtonComponent     productComp;
  /**
   * A single chooser is reused by both browse actions, so its current directory carries over
   * between them within a session.
   */
  private final JFileChooser             fileChooser           = new JFileChooser();
  private final LicenseDescriptor        descriptor            = new LicenseDescriptor();
  /**
   * Per-user node for this package that holds the prevFolder key, read before each browse and
   * written by rememberPrevFolder; MainFrame is in the same package, so it uses the same node.
   */
  private final Preferences              preferences           = Preferences
                                                                   .userNodeForPackage(LicenseGeneratorFrame.class);

  public LicenseGeneratorFrame() {
    super("Terracotta License Generator 3.0");

    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setResizable(false);

    JPanel mainPanel = new JPanel(new MigLayout());

    JPanel notePanel = new JPanel(new MigLayout());
    notePanel.add(createLabel("<html>- Field with <font color=red>*</font> is required. Expiration date is required for Trial license"), "span, wrap");
    notePanel.add(createLabel("- License number:  any number for your own record"), "span, wrap");
    notePanel.add(createLabel("- Licensee:  customer name"), "span, wrap");
    notePanel.add(createLabel("- Expiration date has format YYYY-MM-DD"), "span, wrap");
    notePanel.add(createLabel("<html><font color='red'><b>- This generator creates product keys for Terracotta 2.x, 3.0, 3.1, 3.2"), "span, wrap");
    notePanel.setBorder(BorderFactory.createTitledBorder("Quick Help"));

    mainPanel.add(notePanel, "span, grow, wrap");

    // Each cast relies on the descriptor field's pattern: addRow returns a RadioButtonComponent
    // only when the field has a pattern, so a mismatch fails here with ClassCastException.
    licenseTypeComp = (RadioButtonComponent) addRow(mainPanel, descriptor.createField("License type"));
    expirationDateTextField = (JTextField) addRow(mainPanel, descriptor.createField("Expiration date"));
    licenseNumberTextField = (JTextField) addRow(mainPanel, descriptor.createField("License number"));
    licenseeTextField = (JTextField) addRow(mainPanel, descriptor.createField("Licensee"));
    maxClientsTextField = (JTextField) addRow(mainPanel, descriptor.createField("Max clients"));
    productComp = (RadioButtonComponent) addRow(mainPanel, descriptor.createField("Product"));
    // Capabilities is not taken from the descriptor, so it gets no required marker.
    capabilitiesTextField = addCapabilitiesRow(mainPanel);

    addSeparator(mainPanel, "");

    mainPanel.add(createLabel("Private key"), "gap para");
    mainPanel.add(privateKeyTextField = createTextField(""), "gap");
    mainPanel.add(pkBrowseButton = createButton("Browse..."), "wrap");

    mainPanel.add(createLabel("Output file"), "gap para");
    mainPanel.add(outputFileTextField = createTextField(""), "gap");
    mainPanel.add(outBrowseButton = createButton("Browse..."), "wrap para");

    JPanel bottomPanel = new JPanel(new MigLayout());
    bottomPanel.add(generateButton = createButton("Generate"), "c");

    mainPanel.add(bottomPanel, "span, c");

    getContentPane().add(mainPanel);

    setSize(600, 400);
    setLocation(400, 200);
    pack();

    // This runs after all rows exist because it reads productComp and writes
    // capabilitiesTextField. "EX" is only the action command: since it is not Custom, the field
    // starts read-only, while its text comes from whichever product is selected, initially the
    // first choice.
    handleProductComponent("EX"); // update the capability text
    // Prefills a date DEFAULT_DAYS ahead and disables the Custom product, matching a form that
    // opens with Trial chosen; listeners are attached only afterwards, so this seeding does not
    // depend on events.
    handleLicenseTypeComponent("Trial");//update the expiration date

    // Each radio button's action command equals its label, so the handlers receive the name of the
    // clicked choice.
    productComp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        handleProductComponent(e.getActionCommand());
      }

    });
    licenseTypeComp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        handleLicenseTypeComponent(e.getActionCommand());
      }
    });

  }

  /**
   * Builds a three-cell row: label, value component, then a red asterisk for required fields or an
   * empty label, so every row fills the same columns before wrapping. A field with a pattern
   * becomes radio buttons, one per alternative split on a literal bar (escaped because split takes
   * a regex), so a pattern A|B|C gives three buttons; otherwise it becomes a 40-column text field.
   */
  private JComponent addRow(JPanel panel, LicenseField field) {
    JComponent valueComponent = null;
    if (field.getPattern() != null) {
      String[] choices = field.getPattern().split("\\|");
      valueComponent = createRadioButtonsComponent(choices);
    } else {
      valueComponent = createTextField("");
    }
    panel.add(createLabel(field.getName()), "gap para");
    panel.add(valueComponent, "grow");
    JLabel star = createLabel(field.isRequired() ? "*" : "");
    if (field.isRequired()) {
      star.setForeground(Color.RED);
    }
    panel.add(star, "wrap");

    return valueComponent;
  }

  private JComponent createRadioButtonsComponent(String[] choices) {
    return new RadioButtonComponent(choices);
  }

  /**
   * The trailing empty label keeps this row at three cells, like the rows built by addRow.
   */
  private JTextField addCapabilitiesRow(JPanel panel) {
    JTextField tf = createTextField("");

    panel.add(createLabel("Capabilities"), "gap para");
    panel.add(tf, "");
    panel.add(createLabel(""), "wrap");

    return tf;
  }

  /**
   * Every button reports to this frame, and actionPerformed tells the buttons apart by their
   * source.
   */
  private JButton createButton(String title) {
    JButton b = new JButton(title);
    b.addActionListener(this);
    return b;
  }

  private void addSeparator(JPanel panel, String text) {
    JLabel l = createLabel(text);
    l.setForeground(Color.BLUE);
    panel.add(l, "gapbottom 1, span, split 2, aligny center");
    panel.add(new JSeparator(), "gapleft rel, growx");
  }

  private JLabel createLabel(String title) {
    return new JLabel(title);
  }

  /**
   * Text fields also register the frame, so pressing Enter in one calls actionPerformed; its
   * source matches no button, so the event is ignored.
   */
  private JTextField createTextField(String text) {
    JTextField tx = new JTextField(text, 40);
    tx.addActionListener(this);
    return tx;
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == generateButton) {
      doGenerate();
    } else if (e.getSource() == pkBrowseButton) {
      doPrivateKeyBrowse();
    } else if (e.getSource() == outBrowseButton) {
      doOutputFileBrowse();
    }
  }

  /**
   * The text always reflects the currently selected product via the descriptor, whatever the
   * command. Only the Custom command makes the field editable for hand-entered capabilities;
   * choosing any other product locks the field again and overwrites any edits.
   */
  private void handleProductComponent(String actionCommand) {
    String selectedProduct = productComp.getSelectedText();
    String capabilities = Capability.convertToString(descriptor.getLicensedCapabilities(selectedProduct));
    capabilitiesTextField.setText(capabilities);
    
    if("Custom".equals(actionCommand)){
      capabilitiesTextField.setEditable(true);
    }else{
      capabilitiesTextField.setEditable(false);
    }
  }

  /**
   * Trial fills in today plus DEFAULT_DAYS as yyyy-MM-dd and disables the Custom product choice;
   * Commercial clears the date and re-enables Custom. Calendar.add rolls across month ends, so
   * adding 30 days to the 20th of a 31-day month gives the 19th of the next month.
   */
  private void handleLicenseTypeComponent(String actionCommand) {
    if ("Trial".equals(actionCommand)) {
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(new Date());
      calendar.add(Calendar.DAY_OF_MONTH, DEFAULT_DAYS);
      expirationDateTextField.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
      productComp.setEnabled("Custom", false);
    } else if ("Commercial".equals(actionCommand)) {
      expirationDateTextField.setText("");
      productComp.setEnabled("Custom", true);
    } else {
      throw new RuntimeException("command not found");
    }
  }

  /**
   * Reads every field as raw text. An empty output field yields a File with an empty path, which
   * does not exist and so skips the overwrite prompt.
   */
  private void doGenerate() {
    String type = licenseTypeComp.getSelectedText();
    String number = licenseNumberTextField.getText();
    String licensee = licenseeTextField.getText();
    String product = productComp.getSelectedText();
    String maxClients = maxClientsTextField.getText();
    String expirationDate = expirationDateTextField.getText();
    String capabilities = capabilitiesTextField.getText();
    File privateKeyFile = new File(privateKeyTextField.getText());
    File outputFile = new File(outputFileTextField.getText());

    if (outputFile.exists()) {
      int confirm = JOptionPane.showConfirmDialog(this, "File " + outputFile + " exists. Do you want to overwrite it?");
      // Any answer other than Yes, including No, Cancel or closing the dialog, aborts before
      // validation or generation.
      if (confirm != JOptionPane.YES_OPTION) return;
    }

    try {
      // Validation runs inside the try, so its exceptions, including a ParseException from a
      // malformed date, appear in the same error dialog as generator failures.
      validateExpirationDate(expirationDate,type);
      License license = EnterpriseLicenseGenerator.createAndSaveLicense(type, number, licensee, maxClients, product, expirationDate, capabilities, privateKeyFile,
                                                                        outputFile);
      String message = "<html>License key was successfully created at " + outputFile + "<p><p>";
      // The success message appends the License's toString after the output path.
      message += license.toString();
      JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.INFORMATION_MESSAGE);
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  
  /**
   * Only Trial licenses are checked, and other types pass through. The limit is now plus MAX_DAYS,
   * including the current time of day, while the parsed date is at midnight. So a date exactly 90
   * days out is accepted and one 91 days out is rejected.
   */
  private void validateExpirationDate(final String expirationDate,final String licenseType) throws Exception{
    if("Trial".equals(licenseType)){
      if(expirationDate == null || expirationDate.length() == 0){
        throw new Exception("Expiration date is required for a Trial license");
      }
      
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(new Date());
      calendar.add(Calendar.DAY_OF_MONTH, MAX_DAYS);
      DateFormat df= new SimpleDateFormat("yyyy-MM-dd");
      //make sure the expiration day is within 90 days from today.
      Date expiredDate = df.parse(expirationDate);
      if(expiredDate.after(calendar.getTime())){
        throw new Exception("Expiration date for Trial license has to be less than "+MAX_DAYS+" days from today.\n"+
            "Max expiration date possible: " + df.format(calendar.getTime()));
      }
      
    }
  }

  /**
   * Preselecting an empty file name lets the check below treat an unchanged empty name as no
   * selection, so the field and the remembered folder change only when a file was picked.
   */
  private void doPrivateKeyBrowse() {
    fileChooser.setCurrentDirectory(new File(preferences.get("prevFolder", ".")));
    fileChooser.setSelectedFile(new File(""));
    fileChooser.showOpenDialog(this);
    if (!"".equals(fileChooser.getSelectedFile().getName())) {
      privateKeyTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
      rememberPrevFolder();
    }
  }

  /**
   * Suggests product.key in the last used folder; the chooser's selected file is then copied into
   * the output field and its folder remembered.
   */
  private void doOutputFileBrowse() {
    fileChooser.setCurrentDirectory(new File(preferences.get("prevFolder", ".")));

    fileChooser.setSelectedFile(new File("product.key"));
    fileChooser.showSaveDialog(this);
    outputFileTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
    rememberPrevFolder();
  }

  /**
   * Stores the chooser's current directory under prevFolder and flushes it so it persists at once;
   * a BackingStoreException is ignored, so browsing carries on regardless.
   */
  private void rememberPrevFolder() {
    preferences.put("prevFolder", fileChooser.getCurrentDirectory().getAbsolutePath());
    try {
      preferences.flush();
    } catch (BackingStoreException e) {
    }
  }

  /**
   * Sets the platform look and feel before any component exists, then builds and shows the frame
   * on the event dispatch thread.
   */
  public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
      UnsupportedLookAndFeelException {
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new LicenseGeneratorFrame().setVisible(true);
      }
    });
  }

}
