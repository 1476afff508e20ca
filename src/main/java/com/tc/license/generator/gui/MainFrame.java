/*
 * Builds a Swing form that gathers license settings and passes them, with a chosen private key
 * file and output path, to EnterpriseLicenseGenerator. The constructor adds one labelled row per
 * LicenseDescriptor field and seeds the capabilities and expiration date. It then listens to the
 * two radio groups, so capabilities follow the product and the date follows the license type.
 * Button clicks reach actionPerformed, which routes to generation or to one of two browsers
 * sharing a JFileChooser and a folder remembered in user preferences. Generation does no date
 * checks of its own; every field goes to the generator as typed.
 */
package com.tc.license.generator.gui;

import com.tc.license.Capability;
import com.tc.license.License;
import com.tc.license.generator.EnterpriseLicenseGenerator;
import com.tc.license.util.LicenseDescriptor;
import com.tc.license.util.LicenseField;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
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

public class MainFrame extends JFrame implements ActionListener {
  private final JTextField   licenseNumberTextField;
  private final JTextField   licenseeTextField;
  private final JTextField   maxClientsTextField;
  private final JTextField   expirationDateTextField;
  private final JTextField   capabilitiesTextField;
  private final JButton      generateButton;
  private final JButton      pkBrowseButton;
  private final JButton      outBrowseButton;

  private final JTextField   privateKeyTextField;
  private final JTextField   outputFileTextField;
  /**
   * Radio group read as the license type; updateExpirationDate throws for any choice other than
   * Trial or Commercial, ignoring case.
   */
  private final RadioButtonComponent  licenseTypeComp;
  private final RadioButtonComponent  productComp;
  private final JFileChooser fileChooser         = new JFileChooser();
  private final LicenseDescriptor             descriptor = new LicenseDescriptor();
  /**
   * Per-user node for this package, shared with LicenseGeneratorFrame because both classes are in
   * the same package; only the prevFolder key is used.
   */
  private final Preferences  preferences         = Preferences.userNodeForPackage(MainFrame.class);

  public MainFrame() {
    super("Terracotta License Generator");

    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setResizable(false);

    JPanel mainPanel = new JPanel(new MigLayout());

    JPanel notePanel = new JPanel(new MigLayout());
    notePanel.add(createLabel("<html>- Field with <font color=red>*</font> is required"), "span, wrap");
    notePanel.add(createLabel("- License number:  any number for your own record"), "span, wrap");
    notePanel.add(createLabel("- Licensee:  customer name"), "span, wrap");
    notePanel.add(createLabel("- Expiration date:  has format YYYY-MM-DD"), "span, wrap");
    notePanel.setBorder(BorderFactory.createTitledBorder("Quick Help"));
    
    mainPanel.add(notePanel, "span, grow, wrap");

    // Each cast holds only if the descriptor field has a pattern for the radio groups and none for
    // the text fields; otherwise a ClassCastException is thrown here.
    licenseTypeComp = (RadioButtonComponent)addRow(mainPanel, descriptor.createField("License type"));
    expirationDateTextField = (JTextField) addRow(mainPanel, descriptor.createField("Expiration date"));
    licenseNumberTextField = (JTextField) addRow(mainPanel, descriptor.createField("License number"));
    licenseeTextField = (JTextField) addRow(mainPanel, descriptor.createField("Licensee"));
    maxClientsTextField = (JTextField) addRow(mainPanel, descriptor.createField("Max clients"));
    productComp = (RadioButtonComponent) addRow(mainPanel, descriptor.createField("Product"));
    // Capabilities is built outside the descriptor and stays an editable text field, so the
    // computed value can be changed before generating.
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

    // Seeding happens after every row exists and before the listeners are added, so the form opens
    // consistent without relying on events; the date is seeded as for Trial.
    updateCapabilities();
    updateExpirationDate("Trial");
    
    // Any product click recomputes the capabilities and replaces manual edits.
    productComp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateCapabilities();
      }

    });
    licenseTypeComp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateExpirationDate(e.getActionCommand());
      }
    });

  }

  /**
   * Three cells per row (label, value, then a red asterisk or an empty label) keep the columns
   * aligned. A field pattern is split on a literal bar into one radio button per alternative;
   * fields without a pattern get a text field.
   */
  private JComponent addRow(JPanel panel, LicenseField field) {
    JComponent valueComponent =null;
    if(field.getPattern() != null){
      String[] choices = field.getPattern().split("\\|");
      valueComponent = createRadioButtonsComponent(choices);
    }else{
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
  
  
  private JComponent createRadioButtonsComponent(String[] choices){
    return new RadioButtonComponent(choices);
  }
  
  /**
   * The trailing empty label keeps this row at three cells, like the rows from addRow.
   */
  private JTextField addCapabilitiesRow(JPanel panel){
    JTextField tf = createTextField("");
    
    panel.add(createLabel("Capabilities"), "gap para");
    panel.add(tf, "");
    panel.add(createLabel(""), "wrap");
    
    return tf;
  }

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

  /**
   * XOR with BOLD flips the bold bit: a plain font (style 0) becomes bold (0 ^ 1 = 1), while an
   * already bold one would turn plain (1 ^ 1 = 0). Every label here goes through this method,
   * including the help notes.
   */
  private JLabel createLabel(String title) {
    JLabel label = new JLabel(title);
    Font f = label.getFont();
    label.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
    return label;
  }

  /**
   * The frame also listens to text fields, so Enter triggers actionPerformed, where no button
   * matches and nothing happens.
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
   * Maps the selected product label to its capability set via the descriptor and shows it in
   * Capability's string form.
   */
  private void updateCapabilities() {
    String selectedProduct = productComp.getSelectedText();
    String capabilities = Capability.convertToString(descriptor.getLicensedCapabilities(selectedProduct));
    capabilitiesTextField.setText(capabilities);
  }
  
  /**
   * Matches the clicked choice ignoring case: Trial prefills 30 days from now and Commercial
   * clears the field. Anything else throws, and the listener does not catch it.
   */
  private void updateExpirationDate(String actionCommand){
    if("Trial".equalsIgnoreCase(actionCommand)){
      Calendar c = new GregorianCalendar();
      c.setTime(new Date());
      c.add(Calendar.DAY_OF_MONTH, 30);
      expirationDateTextField.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));  
    }else if("Commercial".equalsIgnoreCase(actionCommand)){
      expirationDateTextField.setText("");  
    }else{
      throw new RuntimeException("command not found");
    }
  }

  /**
   * Reads every field as typed and relies on EnterpriseLicenseGenerator to reject bad input; the
   * generator's exceptions appear as an error dialog showing their message.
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
      // Any answer but Yes, including closing the dialog, leaves the existing file untouched.
      if (confirm != JOptionPane.YES_OPTION) return;
    }

    try {
      License license = EnterpriseLicenseGenerator.createAndSaveLicense(type, number, licensee, maxClients, product,
                                                                        expirationDate,capabilities,privateKeyFile, outputFile);

      String message = "<html>License key was successfully created at " + outputFile + "<p><p>";
      message += license.toString();
      JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.INFORMATION_MESSAGE);
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The empty preselected name marks "nothing chosen", so the field and the remembered folder
   * update only when a file was picked.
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
   * Suggests product.key in the last used folder, then copies the chooser's selected file into the
   * output field.
   */
  private void doOutputFileBrowse() {
    fileChooser.setCurrentDirectory(new File(preferences.get("prevFolder", ".")));

    fileChooser.setSelectedFile(new File("product.key"));
    fileChooser.showSaveDialog(this);
    outputFileTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
    rememberPrevFolder();
  }

  /**
   * A failed flush is ignored, so browsing keeps working even when the preference cannot be
   * persisted.
   */
  private void rememberPrevFolder() {
    preferences.put("prevFolder", fileChooser.getCurrentDirectory().getAbsolutePath());
    try {
      preferences.flush();
    } catch (BackingStoreException e) {
    }
  }

  /**
   * Sets the platform look and feel first, then creates the frame on the event dispatch thread.
   */
  public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
      UnsupportedLookAndFeelException {
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new MainFrame().setVisible(true);
      }
    });
  }

}
