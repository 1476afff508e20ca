/*
 * Reads the frames' private fields by reflection and clicks their buttons on the Swing event
 * thread. A click that opens a file chooser or option pane runs on a helper thread. The test polls
 * for that window, answers it on the event thread, then joins the helper. Generated key files are
 * verified with the public half of an RSA pair made for each test. The remembered folder lives in
 * the package's user Preferences node, which the browse tests read and write.
 */
package com.tc.license.generator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives both frames through their own buttons under Xvfb. A click that opens a modal dialog runs
 * on a helper thread while the test answers the dialog.
 */
class FramesTest {
  @TempDir
  Path dir;

  @AfterEach
  void closeWindows() {
    // Disposing every window stops a frame or dialog left by one test from being found by
    // showing() in the next.
    for (Window w : Window.getWindows()) {
      w.dispose();
    }
  }

  @Test
  void mainOpensEachWindow() throws Exception {
    // Both mains are called first; showing() then polls, so a window that appears after main
    // returns is still found.
    LicenseGeneratorFrame.main(null);
    MainFrame.main(null);
    showing(LicenseGeneratorFrame.class);
    showing(MainFrame.class);
  }

  @Test
  void privateKeyBrowseTakesChosenFileAndKeepsFieldOnCancel() throws Exception {
    LicenseGeneratorFrame frame = new LicenseGeneratorFrame();
    File key = Files.createFile(dir.resolve("key.der")).toFile();
    // The chooser is modal, so this helper thread stays blocked until choose() approves it.
    Thread click = click(frame, "pkBrowseButton");
    choose(key);
    click.join();
    assertEquals(key.getAbsolutePath(), text(frame, "privateKeyTextField"));
    // Choosing a file stores its folder under "prevFolder".
    assertEquals(dir.toString(), Preferences.userNodeForPackage(LicenseGeneratorFrame.class).get("prevFolder", null));

    click = click(frame, "pkBrowseButton");
    JFileChooser chooser = showing(JFileChooser.class);
    // A cancelled chooser must leave the earlier path in the field.
    SwingUtilities.invokeAndWait(chooser::cancelSelection);
    click.join();
    assertEquals(key.getAbsolutePath(), text(frame, "privateKeyTextField"));
  }

  @Test
  void outputBrowseOpensInRememberedFolderWithProductKey() throws Exception {
    // The folder is stored before the frame is built, so the chooser can open there.
    Preferences.userNodeForPackage(LicenseGeneratorFrame.class).put("prevFolder", dir.toString());
    LicenseGeneratorFrame frame = new LicenseGeneratorFrame();
    Thread click = click(frame, "outBrowseButton");
    JFileChooser chooser = showing(JFileChooser.class);
    assertEquals(dir.toFile(), chooser.getCurrentDirectory());
    assertEquals("product.key", chooser.getSelectedFile().getName());
    File out = dir.resolve("mine.key").toFile();
    choose(out);
    click.join();
    assertEquals(out.getAbsolutePath(), text(frame, "outputFileTextField"));
  }

  @Test
  void licenseTypeSetsDateAndCustomProduct() throws Exception {
    LicenseGeneratorFrame frame = new LicenseGeneratorFrame();
    // Commercial clears the date and allows the Custom product.
    select(frame, "licenseTypeComp", "Commercial");
    assertEquals("", text(frame, "expirationDateTextField"));
    assertTrue(radio(frame, "productComp", "Custom").isEnabled());

    select(frame, "licenseTypeComp", "Trial");
    // Trial fills in today plus 30 days and disables Custom again.
    assertEquals(LocalDate.now().plusDays(30).toString(), text(frame, "expirationDateTextField"));
    assertFalse(radio(frame, "productComp", "Custom").isEnabled());
  }

  @Test
  void productSetsCapabilitiesAndTheirEditing() throws Exception {
    LicenseGeneratorFrame frame = new LicenseGeneratorFrame();
    JTextField capabilities = get(frame, "capabilitiesTextField");
    // Custom is disabled under Trial, the pre-selected type, so Commercial is chosen first.
    select(frame, "licenseTypeComp", "Commercial");
    select(frame, "productComp", "Custom");
    // Custom lists all five capabilities in enum order and lets the user edit them; EX lists four
    // and locks the field.
    assertEquals("clustering, sessions, caching, monitoring, security", capabilities.getText());
    assertTrue(capabilities.isEditable());

    select(frame, "productComp", "EX");
    assertEquals("clustering, sessions, caching, monitoring", capabilities.getText());
    assertFalse(capabilities.isEditable());
  }

  @Test
  void generateOverwritesAfterYesWithSignedCommercialKey() throws Exception {
    LicenseGeneratorFrame frame = new LicenseGeneratorFrame();
    KeyPair keys = fill(frame);
    File out = dir.resolve("product.key").toFile();
    // An existing file makes the frame ask before overwriting: the first pane is answered Yes, and
    // the second is the success message.
    Files.writeString(out.toPath(), "old");
    select(frame, "licenseTypeComp", "Commercial");

    Thread click = click(frame, "generateButton");
    assertTrue(answer(JOptionPane.YES_OPTION).contains("exists"));
    String message = answer(JOptionPane.OK_OPTION);
    click.join();
    assertTrue(message.contains("successfully created") && message.contains("Expiration date: none"), message);
    // The Commercial date stays empty, so its key line is "Expiration date = " with nothing after
    // it, while the dialog shows "none".
    assertTrue(verify(out, keys).contains("License type = Commercial\nExpiration date = \n"));
  }

  @Test
  void trialDateMustBeWithinNinetyDays() throws Exception {
    LicenseGeneratorFrame frame = new LicenseGeneratorFrame();
    KeyPair keys = fill(frame);
    File out = dir.resolve("product.key").toFile();
    JTextField date = get(frame, "expirationDateTextField");

    // In this frame, a Trial date 91 days out and an empty one are both refused with a message
    // naming Trial, and no file appears.
    for (String rejected : new String[] { LocalDate.now().plusDays(91).toString(), "" }) {
      date.setText(rejected);
      Thread click = click(frame, "generateButton");
      assertTrue(answer(JOptionPane.OK_OPTION).contains("Trial"));
      click.join();
      assertFalse(out.exists());
    }

    // Exactly 90 days is the last accepted day.
    date.setText(LocalDate.now().plusDays(90).toString());
    Thread click = click(frame, "generateButton");
    assertTrue(answer(JOptionPane.OK_OPTION).contains("successfully created"));
    click.join();
    verify(out, keys);
  }

  @Test
  void mainFrameGeneratesTrialPastNinetyDays() throws Exception {
    // MainFrame accepts a Trial date a year out, which the generator frame's 90-day limit would
    // refuse.
    MainFrame frame = new MainFrame();
    KeyPair keys = fill(frame);
    String date = LocalDate.now().plusYears(1).toString();
    ((JTextField) get(frame, "expirationDateTextField")).setText(date);

    Thread click = click(frame, "generateButton");
    assertTrue(answer(JOptionPane.OK_OPTION).contains("Expiration date: " + date));
    click.join();
    assertTrue(verify(dir.resolve("product.key").toFile(), keys).contains("Expiration date = " + date + "\n"));
  }

  /**
   * Fills the fields that have no default, with a private key made here and an output file in the
   * test folder.
   */
  private KeyPair fill(JFrame frame) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    // A JDK RSA private key encodes as PKCS#8, the form the generator reads back.
    Path key = Files.write(dir.resolve("key.der"), keys.getPrivate().getEncoded());
    ((JTextField) get(frame, "licenseNumberTextField")).setText("42");
    ((JTextField) get(frame, "licenseeTextField")).setText("Acme");
    ((JTextField) get(frame, "maxClientsTextField")).setText("10");
    ((JTextField) get(frame, "privateKeyTextField")).setText(key.toString());
    ((JTextField) get(frame, "outputFileTextField")).setText(dir.resolve("product.key").toString());
    return keys;
  }

  /**
   * Checks the last line's signature over all the lines above it and returns those lines.
   */
  private static String verify(File out, KeyPair keys) throws Exception {
    String content = Files.readString(out.toPath());
    // The text before the last "Signature = " holds exactly the bytes the generator signed.
    int last = content.lastIndexOf("Signature = ");
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(keys.getPublic());
    verifier.update(content.substring(0, last).getBytes(StandardCharsets.UTF_8));
    // 12 is the length of "Signature = ", and trim drops the trailing newline before decoding.
    assertTrue(verifier.verify(Base64.getDecoder().decode(content.substring(last + 12).trim())));
    return content.substring(0, last);
  }

  @SuppressWarnings("unchecked")
  private static <T> T get(Object frame, String name) throws Exception {
    // getDeclaredField finds only fields declared on the frame's own class, not inherited ones.
    Field field = frame.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(frame);
  }

  private static String text(Object frame, String name) throws Exception {
    return ((JTextField) get(frame, name)).getText();
  }

  private static AbstractButton radio(Object frame, String name, String choice) throws Exception {
    // Each child of the radio component is taken to be a button and is matched by its text.
    for (Component c : ((RadioButtonComponent) get(frame, name)).getComponents()) {
      if (choice.equals(((AbstractButton) c).getText())) {
        return (AbstractButton) c;
      }
    }
    throw new AssertionError("no choice " + choice);
  }

  private static void select(Object frame, String name, String choice) throws Exception {
    // doClick runs on the event thread, so the listeners react as they would to a user's click.
    SwingUtilities.invokeAndWait(radio(frame, name, choice)::doClick);
  }

  /**
   * Clicks the frame's button on the event thread from a helper thread, which ends once the click
   * and the dialogs it opened are done.
   */
  private static Thread click(Object frame, String name) throws Exception {
    AbstractButton button = get(frame, name);
    // invokeAndWait does not return while a modal dialog opened by the click stays open, so the
    // click is kept off the test thread, which has to answer that dialog.
    Thread thread = new Thread(() -> {
      try {
        SwingUtilities.invokeAndWait(button::doClick);
      } catch (Exception e) {
        // An exception here ends only the helper thread; join still returns normally, so the later
        // assertions are what show a failed click.
        throw new RuntimeException(e);
      }
    });
    thread.start();
    return thread;
  }

  private static void choose(File file) throws Exception {
    JFileChooser chooser = showing(JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      // Selecting and then approving closes the chooser with the approve result, as its confirm
      // button would.
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }

  /**
   * Closes the showing option pane with the given answer and returns its message.
   */
  private static String answer(int value) throws Exception {
    JOptionPane pane = showing(JOptionPane.class);
    // Setting the value closes the dialog that JOptionPane's show methods opened, and makes that
    // call return this answer to the frame.
    SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    return String.valueOf(pane.getMessage());
  }

  /**
   * Waits for a showing window of the type, or for a dialog whose content is of the type.
   */
  private static <T> T showing(Class<T> type) throws Exception {
    // 100 tries of 100 ms allow about ten seconds for the window to show.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (w.isShowing()) {
          // JOptionPane and JFileChooser dialogs hold the pane or chooser as the first component
          // of their content pane, so that component is what gets matched.
          Object found = w instanceof JDialog ? ((JDialog) w).getContentPane().getComponent(0) : w;
          if (type.isInstance(found)) {
            return type.cast(found);
          }
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no " + type.getSimpleName() + " showing");
  }

}
