package lanroza;

import lanroza.gpsutils.Converters;
import lanroza.gpsutils.SerialGPSConnection;

import ewe.fx.Color;
import ewe.io.SerialPortOptions;
import ewe.sys.Convert;
import ewe.ui.CellPanel;
import ewe.ui.CheckBoxGroup;
import ewe.ui.ControlEvent;
import ewe.ui.Event;
import ewe.ui.Gui;
import ewe.ui.Menu;
import ewe.ui.MenuItem;
import ewe.ui.mCheckBox;
import ewe.ui.mInput;
import ewe.ui.mLabel;

/**
 * The options panel: minimum distance between recorded positions, units,
 * map folder, log file and GPS port.
 * The edited values are kept in the public fields, which MainApplication.updateOptions
 * reads once the panel is closed.
 */
public class OptionsForm extends LanroZaAppForm {

  /** Minimum distance (m) between recorded positions. */
  public double minDistance;

  /** Units index: 0 metric, 1 imperial, 2 nautical (as Converters.classCurrentFormat). */
  public int mySelectedUnits;

  /** The folder where the maps are stored. */
  public String myMapDir;

  /** The log file where positions are recorded. */
  public String myLogFileName;

  /**
   * The port options: the program's own object while no port setting differs from it,
   * else a new object holding the edited settings.
   */
  public SerialPortOptions dialogSPO;

  protected MainApplication myApp = null;

  protected PullDownForKey bGoto;

  protected PullDownForKey pdActions;

  protected CheckBoxGroup cbgUnits = new CheckBoxGroup();

  protected mCheckBox mchkMetric = new mCheckBox("Metric");

  protected mCheckBox mchkImperial = new mCheckBox("Imperial");

  protected mCheckBox mchkNautical = new mCheckBox("Nautical");

  protected mInput miMinDistance = new mInput("");

  protected mInput miMapDir = new mInput("");

  protected mInput miLogFile = new mInput("");

  protected mInput miPortName = new mInput("");

  protected mInput miPortRate = new mInput("");

  protected mInput miPortBits = new mInput("");

  protected mInput miPortParity = new mInput("");

  protected mInput miPortStop = new mInput("");

  /** Tells which typed value was refused. */
  protected mLabel mlMessage = new mLabel("");

  /**
   * Builds the inputs and the menus, and shows the program's current values.
   * @param myApp
   */
  public OptionsForm(final MainApplication myApp) {
    this.myApp = myApp;
    setTitle("Options - Lanroza");
    globalIcon = myApp.myAppGlobalIcon;

    // The boxes join the group in the order of the units index.
    mchkMetric.setGroup(cbgUnits);
    mchkImperial.setGroup(cbgUnits);
    mchkNautical.setGroup(cbgUnits);

    CellPanel cpOptions = new CellPanel();
    cpOptions.addNext(new mLabel("Min distance (m)"));
    cpOptions.addLast(miMinDistance);
    cpOptions.addNext(mchkMetric);
    cpOptions.addNext(mchkImperial);
    cpOptions.addLast(mchkNautical);
    cpOptions.addNext(new mLabel("Map folder"));
    cpOptions.addLast(miMapDir);
    cpOptions.addNext(new mLabel("Log file"));
    cpOptions.addLast(miLogFile);
    cpOptions.addNext(new mLabel("GPS port"));
    cpOptions.addLast(miPortName);
    cpOptions.addNext(new mLabel("Rate"));
    cpOptions.addLast(miPortRate);
    cpOptions.addNext(new mLabel("Bits"));
    cpOptions.addLast(miPortBits);
    cpOptions.addNext(new mLabel("Parity"));
    cpOptions.addLast(miPortParity);
    cpOptions.addNext(new mLabel("Stop bits"));
    cpOptions.addLast(miPortStop);
    cpOptions.addLast(mlMessage);

    MenuItem miDefaults = new MenuItem("Defaults$D", "ewe/newsmall.bmp", Color.White);
    miDefaults.action = "F";
    MenuItem[] tmiActions = {
        miDefaults
    };
    pdActions = new PullDownForKey("Actions", new Menu(tmiActions, "Options actions"));

    bGoto = makeGoToPullDown(MainApplication.ACTIVEOPTIONS);

    lanroZaPanelSetup(bGoto, pdActions, cpOptions);
    showCurrentValues();
  }

  /**
   * Shows the program's current values each time the panel runs.
   */
  @Override
  public int execute() {
    showCurrentValues();
    return super.execute();
  }

  /**
   * Takes the values in use by the program into the fields and the inputs.
   * dialogSPO becomes the program's own port options object.
   */
  public void showCurrentValues() {
    minDistance = myApp.myMinDistance;
    mySelectedUnits = Converters.classCurrentFormat;
    myMapDir = myApp.getMyMapDir();
    myLogFileName = myApp.myLogFileName;
    dialogSPO = myApp.getMySPO();
    showValues();
    mlMessage.setText("");
  }

  /**
   * Puts the field values in the inputs and the units boxes.
   */
  protected void showValues() {
    miMinDistance.setText(Convert.formatDouble(minDistance));
    cbgUnits.selectIndex(mySelectedUnits);
    miMapDir.setText(myMapDir);
    miLogFile.setText(myLogFileName);
    miPortName.setText(dialogSPO.portName);
    miPortRate.setText(Convert.formatInt(dialogSPO.baudRate));
    miPortBits.setText(Convert.formatInt(dialogSPO.bits));
    miPortParity.setText(Convert.formatInt(dialogSPO.parity));
    miPortStop.setText(Convert.formatInt(dialogSPO.stopBits));
  }

  /**
   * Sets the fields and the inputs to the program's default options.
   * The port options stay the program's object when they already hold the defaults.
   */
  public void setDefaultValues() {
    minDistance = MainApplication.getDefaultMinDistance();
    mySelectedUnits = MainApplication.getDefaultUnits();
    myMapDir = MainApplication.getDefaultMapDirPath();
    myLogFileName = MainApplication.getDefaultLogFilePath();
    dialogSPO = SerialGPSConnection.getDefaultPortOptions();
    if (isSamePort(dialogSPO, myApp.getMySPO())) {
      dialogSPO = myApp.getMySPO();
    }
    showValues();
    mlMessage.setText("Default values set");
  }

  /**
   * Reads a double typed in an input.
   * A text that does not parse gives back prevVal, which is put back in the input,
   * and the message line tells so.
   */
  protected double parseDoubleInput(final mInput in, final String what, final double prevVal) {
    try {
      return Convert.parseDouble(in.getText().trim());
    } catch (NumberFormatException ex) {
      mlMessage.setText(what + ": \"" + in.getText().trim() + "\" is not a number, "
                        + Convert.formatDouble(prevVal) + " kept");
      in.setText(Convert.formatDouble(prevVal));
      return prevVal;
    }
  }

  /**
   * Reads an int typed in an input, as parseDoubleInput does for a double.
   */
  protected int parseIntInput(final mInput in, final String what, final int prevVal) {
    try {
      return Convert.parseInt(in.getText().trim());
    } catch (NumberFormatException ex) {
      mlMessage.setText(what + ": \"" + in.getText().trim() + "\" is not a number, "
                        + Convert.formatInt(prevVal) + " kept");
      in.setText(Convert.formatInt(prevVal));
      return prevVal;
    }
  }

  /**
   * @return true when both options name the same port with the same settings
   */
  protected boolean isSamePort(final SerialPortOptions spo1, final SerialPortOptions spo2) {
    return SerialGPSConnection.getPortOptionsAsString(spo1).equals(
        SerialGPSConnection.getPortOptionsAsString(spo2));
  }

  /**
   * Reads the port inputs. dialogSPO is a new object when a setting differs from the
   * program's port options, and the program's object again when none does.
   */
  public void updatePortOptions() {
    SerialPortOptions spo = new SerialPortOptions();
    spo.portName = miPortName.getText().trim();
    spo.baudRate = parseIntInput(miPortRate, "Rate", dialogSPO.baudRate);
    spo.bits = parseIntInput(miPortBits, "Bits", dialogSPO.bits);
    spo.parity = parseIntInput(miPortParity, "Parity", dialogSPO.parity);
    spo.stopBits = parseIntInput(miPortStop, "Stop bits", dialogSPO.stopBits);
    SerialPortOptions progSPO = myApp.getMySPO();
    if (isSamePort(spo, progSPO)) {
      dialogSPO = progSPO;
    } else {
      dialogSPO = spo;
    }
  }

  /**
   * Takes the value of an input, or the units choice, into its field.
   */
  public void updateFrom(final Object target) {
    mlMessage.setText("");
    if (target == miMinDistance) {
      minDistance = parseDoubleInput(miMinDistance, "Min distance", minDistance);
    } else if (target == cbgUnits) {
      mySelectedUnits = cbgUnits.getSelectedIndex();
    } else if (target == miMapDir) {
      myMapDir = miMapDir.getText().trim();
    } else if (target == miLogFile) {
      myLogFileName = miLogFile.getText().trim();
    } else if (target == miPortName || target == miPortRate || target == miPortBits
               || target == miPortParity || target == miPortStop) {
      updatePortOptions();
    }
  }

  /**
   * exit this form with "myNextActivePanel" set to newNextPanel
   * @param newNextPanel
   */
  public void tryExitForm(final int newNextPanel) {
    myApp.myNextActivePanel = newNextPanel;
    exit(1);
  }

  /**
   * Execute the action based on the actString
   */
  public void executeAction(final String actString) {
    if (actString.equals("F")) {
      setDefaultValues();
    } else {
      // a GO TO item: the number of the panel to show next
      tryExitForm(Convert.parseInt(actString));
    }
  }


  /**
   * A typed value or a units choice is taken at once.
   */
  @Override
  public void onControlEvent(final ControlEvent ev) {
    if (ev.type == ControlEvent.DATA_CHANGED || ev.target == cbgUnits) {
      updateFrom(ev.target);
    }
    super.onControlEvent(ev);
  }

  /**
   * OnEvent Management..
   */
  @Override
  public void onEvent(final Event ev) {
    // Change to next panel on close
    if (ev.target == this && ev.type == 301) {
      Gui.takeFocus(defC, 3);
      myApp.myNextActivePanel = -1;
    }
    if ((ev.target == bGoto || ev.target == pdActions) && ev.type == 30000) {
      startAction(ev);
    }
    super.onEvent(ev);
  }
}
