/*
 * Shows a row of mutually exclusive radio buttons built from a list of labels, each label also
 * serving as its action command. Callers read the selection as text, attach one listener to all
 * the buttons, or enable and disable single choices by label.
 */
package com.tc.license.generator.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

public class RadioButtonComponent extends JComponent {
  private final ButtonGroup     group = new ButtonGroup();
  private final JRadioButton[] buttons;
  
  /**
   * All buttons join one ButtonGroup, so selecting one clears the others; the first is
   * preselected, so getSelectedText returns a label unless choices is empty.
   */
  public RadioButtonComponent(String[] choices) {
    super();
    setLayout(new FlowLayout());
    
    buttons = new JRadioButton[choices.length];
    for(int i=0; i < choices.length; i++){
      String choice = choices[i];
      JRadioButton button = new JRadioButton(choice);
      button.setActionCommand(choice);
      buttons[i] = button;
      group.add(button);
      if(i == 0){
        button.setSelected(true);
      }

      add(button);
    }
    
    setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
  }

  public void addActionListener(ActionListener l) {
    for(JRadioButton button : buttons) {
      button.addActionListener(l);
    }
  }

  /**
   * Returns null when no button is selected, which here happens only for an empty choice list.
   */
  public String getSelectedText() {
    for(JRadioButton button : buttons) {
      if (button.isSelected()) {
        return button.getText();
      }
    }
    return null;
  }
  
  /**
   * Overload keyed by action command; a label with no matching button changes nothing.
   */
  public void setEnabled(String actionCommand,boolean state){
    for(JRadioButton button : buttons) {
      String command = button.getActionCommand();
      if (command.equals(actionCommand)) {
        button.setEnabled(state);
      }
    }
  }

}
