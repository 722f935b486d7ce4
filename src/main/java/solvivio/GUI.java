/*
 * Builds a Swing editor for CFG text around one shared text area, and routes every menu item and
 * button through actionPerformed by action-command string. Insert actions write config lines such
 * as alias, noclip and incrementvar at the caret or over the current selection, while open and
 * save move the area's lines to and from files. The constructor never returns: after building the
 * frames it polls every 500 ms, and each poll recounts the text length and may show a one-time
 * size warning at 4096 characters. The alias and gravity frames are built once at startup and only
 * shown later, while the save dialog is rebuilt each time it is opened.
 */
package solvivio;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Listens for its own menu and button commands; the text area, main frame and save widgets are
 * static, so every GUI instance shares them, while the alias and gravity fields belong to the
 * instance.
 */
public class GUI extends Thread implements ActionListener {
    JTextField name2 = new JTextField(10);
    JTextField does2 = new JTextField(10);
    JFrame gravFrame = new JFrame("Gravity Insertion");
    JTextField name3 = new JTextField(10);
    JTextField does3 = new JTextField(10);
    JTextField name4 = new JTextField(10);
    JTextField does4 = new JTextField(10);
    JTextField name5 = new JTextField(10);
    JTextField does5 = new JTextField(10);

    // Labels for aliasing
    JLabel aliasN2 = new JLabel("Alias called ");
    JLabel aliasD2 = new JLabel(" does ");
    JLabel aliasN3 = new JLabel("Alias called ");
    JLabel aliasD3 = new JLabel(" does ");
    JLabel aliasN4 = new JLabel("Alias called ");
    JLabel aliasD4 = new JLabel(" does ");
    JLabel aliasN5 = new JLabel("Alias called ");
    JLabel aliasD5 = new JLabel(" does ");
    /**
     * First alias row; together with name2..name5 and does2..does5 it forms five rows, and a row
     * is inserted only when its name field is non-empty.
     */
    JTextField name = new JTextField(10);

    JTextField does = new JTextField(10);
    /**
     * Insertion offset for the current alias batch; it is set from the caret before the first
     * alias and advanced past each inserted line.
     */
    int x = 0;
    private static JFrame frame = new JFrame("Source Engine CFG Editor");
    private static JMenu giveProp = new JMenu("Insert Props");
    /**
     * The one editing area that every insert, open, save and poll action reads or writes.
     */
    private static JTextArea textArea = new JTextArea();
    public static JMenu info;
    /**
     * Hosts the file-name dialog; saveDialog adds a new panel to it on each call.
     */
    public static JFrame saveFrame = new JFrame("");

    // Spacer label in the menu bar
    private static JLabel buffer = new JLabel("              ");
    /**
     * Character count of the text area as of the last poll, used as the byte figure for the 4096
     * limit.
     */
    public static int byteCount = 0;
    private Various var = new Various();
    private static JButton clearMe = new JButton("Clear");
    private static JLabel byteLabel = new JLabel(byteCount + " bytes used/4096 available");
    /**
     * 0 while the size warning may still appear, 1 after it has been shown; textGet resets it to 0
     * when the text drops back under 4096.
     */
    private static int warningShown = 0;
    /**
     * File name typed in the save dialog, without the .cfg extension that saveFile appends.
     */
    public static JTextField field = new JTextField(10);
    public static ArrayList<String> stringArg = new ArrayList<String>();
    private static JFrame aliasFrame = new JFrame("Alias Insertion");
    private static int aliasFrameCounter = 0;
    /**
     * Shared Save File button; saveDialog sets its command and attaches the listener at most once.
     */
    private static JButton goButton = new JButton("Save File");
    private static JLabel aliasN = new JLabel("Alias called ");
    private static JLabel aliasD = new JLabel(" does ");
    /**
     * Panel of the alias frame, filled once by initAlias.
     */
    private static JPanel myPan = new JPanel();

    // Labels for Gravity
    JLabel gravMin = new JLabel("Gravity minimum range: ");
    JTextField mGravMin = new JTextField(5);
    JLabel gravMax = new JLabel("Gravity maximum range: ");
    JTextField mGravMax = new JTextField(5);
    JLabel gravInc = new JLabel("Increment gravity by: ");
    JTextField mGravInc = new JTextField(5);
    JLabel gravHint = new JLabel("The default world gravity is 800.");

    /**
     * Builds menus and frames, then enters an endless poll loop, so the constructor never returns
     * to its caller.
     */
    public GUI() throws Exception {
        new LinePainter(textArea);
        frame.setSize(800,600);
        frame.setIconImage(Toolkit.getDefaultToolkit().getImage("steam.png"));
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JMenuBar menu = new JMenuBar();
        clearMe.setToolTipText("This will clear all your work. You will NOT be prompted to save!");
        JMenuItem L4D = new JMenuItem("Create New L4D/2 Config");
        JMenuItem fileOpen = new JMenuItem("Open a file");
        fileOpen.setActionCommand("openfile");
        fileOpen.addActionListener(this);
        L4D.setActionCommand("l4d");
        L4D.addActionListener(this);
        JMenu file = new JMenu("File");
        file.setMnemonic(KeyEvent.VK_F);
        info = new JMenu("Insert CMD");
        info.setMnemonic(KeyEvent.VK_I);
        JMenu insertCMD = new JMenu("Convars");
        JMenuItem creator = new JMenuItem("Insert Alias");
        JMenuItem save = new JMenuItem("Save File");
        save.setActionCommand("savefile");
        save.addActionListener(this);
        JMenuItem noclip = new JMenuItem("Noclip");
        JMenuItem grav = new JMenuItem("Gravity Modifier");
        noclip.setActionCommand("noclip");
        noclip.addActionListener(this);
        JSeparator separate = new JSeparator(JSeparator.VERTICAL);
        info.add(creator);
        info.add(insertCMD);
        JMenuItem insInc = new JMenuItem("Insert Incremental Var");
        insInc.addActionListener(this);
        insInc.setActionCommand("increment");
        insertCMD.add(insInc);
        insertCMD.add(noclip);
        insertCMD.add(grav);
        grav.addActionListener(this);
        grav.setActionCommand("gravityinsert");
        creator.setActionCommand("information");
        creator.addActionListener(this);
        file.add(fileOpen);
        file.add(save);
        clearMe.setActionCommand("clear");
        clearMe.addActionListener(this);
        // Filling the alias frame now means the Insert Alias item only has to make it visible.
        initAlias();
        menu.add(file);
        menu.add(info);
        menu.add(separate);
        menu.add(byteLabel);
        menu.add(buffer);
        menu.add(clearMe);
        frame.add(menu);
        frame.setJMenuBar(menu);
        addScroll();
        initGravity();
        frame.setVisible(true);
        textArea.setText("");
        textArea.setCaretColor(Color.orange);
        frame.setTitle("Source CFG Editor by Example Author! v1.0");
        // Polls every half second; textGet sits in finally so the count still refreshes when the
        // sleep is interrupted. The loop runs on the thread that called the constructor, and a
        // size warning dialog holds it until dismissed.
        while(true){
            try {
                Thread.sleep(500);
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                textGet();
            }
        }
    }

    /**
     * Any command not matched below, including l4d, falls through every branch and does nothing.
     */
    public void actionPerformed(ActionEvent ae){
        if (ae.getActionCommand().equals("information")){
            showCreate();
        } else if (ae.getActionCommand().equals("increment")){
            var.main();}
        else if (ae.getActionCommand().equals("orangebox")){
            try {
                scanTOB();
            } catch (IOException e){System.exit(0);}
        } else if (!ae.getActionCommand().equals("l4d")){
            if (ae.getActionCommand().equals("prop_implement")) {
                JOptionPane.showMessageDialog(frame, "This feature will be implemented in the future (hopefully).", "Sorry!", JOptionPane.WARNING_MESSAGE);
            } else if (ae.getActionCommand().equals("clear")){
                clear();
            } else if (ae.getActionCommand().equals("openfile")){
                openFile();
            } else if (ae.getActionCommand().equals("savemyfile")){
                // Save the file
                try {
                    // Exceptions from saveFile are dropped, and the save frame then stays open
                    // because saveFile hides it only after a finished attempt.
                    saveFile();
                } catch (Exception e){
                }
            } else if (ae.getActionCommand().equals("savefile")) {
                saveDialog();
            } else if (ae.getActionCommand().equals("addalias")){
                aliasFrameCounter++;
            } else if (ae.getActionCommand().equals("noclip")){
                // With no selection, start equals end and replaceRange just inserts at the caret;
                // otherwise the selection is overwritten.
                int start = textArea.getSelectionStart();
                int end = textArea.getSelectionEnd();
                textArea.replaceRange("noclip", start, end);
            } else if (ae.getActionCommand().equals("gravityinsert")){
                insertGravity();
            } else if (ae.getActionCommand().equals("gravval")){
                // Empty or non-integer fields make parseInt throw, so the listener exits before
                // anything is inserted. Example: 200, 800 and 100 give incrementvar sv_gravity 200
                // 800 100.
                int minVal = Integer.parseInt(mGravMin.getText());
                int maxVal = Integer.parseInt(mGravMax.getText());
                int incVal = Integer.parseInt(mGravInc.getText());
                int start = textArea.getSelectionStart();
                int end = textArea.getSelectionEnd();
                textArea.replaceRange("incrementvar sv_gravity " + minVal + " " + maxVal + " " + incVal, start, end);
            // Begin multi-insertion
            } else if (ae.getActionCommand().equals("aliasinsert")){
                // The caret is captured once; receiveAlias then advances x so the rows land one
                // after another in field order.
                getCurrentCaret();
                if (!name.getText().equals("")){
                    receiveAlias(name.getText(), does.getText());
                    aliasFrameCounter++;
                }
                if (!name2.getText().equals("")){
                    receiveAlias(name2.getText(), does2.getText());
                    aliasFrameCounter++;
                }
                if (!name3.getText().equals("")){
                    receiveAlias(name3.getText(), does3.getText());
                    aliasFrameCounter++;
                }
                if (!name4.getText().equals("")){
                    receiveAlias(name4.getText(), does4.getText());
                    aliasFrameCounter++;
                }
                if (!name5.getText().equals("")){
                    receiveAlias(name5.getText(), does5.getText());
                    aliasFrameCounter++;
                }
                // All ten fields are cleared, including the does fields of rows that were skipped.
                name.setText("");
                name2.setText("");
                name3.setText("");
                name4.setText("");
                name5.setText("");
                does.setText("");
                does2.setText("");
                does3.setText("");
                does4.setText("");
                does5.setText("");
                try {
                    scanAThon();
                } catch (IOException e){}
            }
        }
    }

    public void scanAThon() throws IOException{
        
    }
    
    public void addScroll() throws Exception{
        JScrollPane scroller = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        frame.add(scroller);
    }

    public void showCreate(){
        insertAlias();
    }
    
    /**
     * Reads config.360.cfg from the working directory, putting a newline before each line, so the
     * text starts with an empty line and caret position 1 is the start of the file's first line.
     */
    public void scanTOB() throws IOException {
        // This is the scanner
        FileReader read = new FileReader("config.360.cfg");
        String go = "";
        Scanner myScan = new Scanner(read);
        while (myScan.hasNextLine()){
            go = go + "\n" + myScan.nextLine();
        }
        read.close();
        textArea.setText(go);
        textArea.setCaretPosition(1);
    }
    
    /**
     * The doubles print in Java's default form: addProperty("sv_gravity", 200, 800, 100) inserts
     * incrementvar sv_gravity 200.0 800.0 100.0 over the selection.
     */
    public static void addProperty(String property, double min, double max, double increment){
        int start = textArea.getSelectionStart();
        int end = textArea.getSelectionEnd();
        textArea.replaceRange("incrementvar " + property + " " + min + " " + max + " " + increment, start, end);
    }
    
    /**
     * Ends every line with a newline, so unlike scanTOB and openFile the text starts directly with
     * the file's first line.
     */
    public void scanL4D() throws Exception{
        File f = new File(this.getClass().getResource("solvivio/config.360.cfg").toString());
        FileReader read = new FileReader(f);
        String go = "";
        Scanner myScan = new Scanner(read);
        while (myScan.hasNextLine()){
            go = go + myScan.nextLine() + "\n";
        }
        read.close();
        textArea.setText(go);
    }
    
    public void clear(){
        textArea.setText("");
    }
    
    /**
     * Called by the poll loop; after the first poll the label no longer carries the /4096
     * available suffix it was created with.
     */
    public void textGet(){
        String str = textArea.getText();
        byteCount = str.length();
        byteLabel.setText(byteCount + " bytes used");
        if (byteCount < 4096){
            // Back under the limit, so the size warning may show again
            warningShown = 0;
        }
        constantCheck();
    }
    
    /**
     * Uses the same leading-newline join as scanTOB, and any exception is swallowed. The area is
     * emptied only after the FileReader opens, so a file that cannot be opened leaves the current
     * text untouched.
     */
    public void openFile(){
        JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
        fc.setMultiSelectionEnabled(false);
        int returnVal = fc.showOpenDialog(frame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File grab = fc.getSelectedFile();
                FileReader inStream = new FileReader(grab);
                textArea.setText("");
                Scanner scan = new Scanner(inStream);
                String temp = "";
                while (scan.hasNextLine()){
                        temp = temp + "\n" + scan.nextLine();
                }
                textArea.setText(temp);
                textArea.setCaretPosition(1);
                scan.close();
                inStream.close();
            } catch (Exception e) {}
        }
    }
    
    /**
     * Shows the warning only on the poll where the count first reaches 4096: at 4100 it appears
     * and warningShown becomes 1, later polls above the limit skip it, and falling to 4000 lets
     * textGet re-arm it.
     */
    public void constantCheck(){
        if (warningShown == 0){
            if (byteCount >= 4096){
                JOptionPane.showMessageDialog(frame, "You have surpassed the file size limit for Xbox CFGs. \n You can continue coding, but it won't work past now on an Xbox, unless you scale it to less than 4096 bytes.");
                warningShown = 1;
            }
        } else if (warningShown == 1){
            
        }
    }
    
    /**
     * Requires a name in field first, and returning there keeps the save frame open for
     * correction. The chooser picks a directory and the path is directory, separator, name and
     * .cfg; for example, /home/u/cfg and autoexec give /home/u/cfg/autoexec.cfg.
     */
    public void saveFile() throws Exception{
        JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
        if (field.getText() == null || field.getText().isEmpty()) {
            JOptionPane.showMessageDialog(saveFrame, "You must enter in a valid file-name.");
            return;
        }
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setSelectedFile(new File(""));
        int returnVal = fc.showSaveDialog(saveFrame);
        String text = textArea.getText();
        // Cancelling skips the write but still reaches the line that hides the save frame.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File saveTemp = fc.getSelectedFile();
            String tempStr = saveTemp.toString();
            String concatStr = tempStr + File.separator + field.getText() + ".cfg";
            
            PrintWriter printy = new PrintWriter(concatStr);
            Scanner iscan = new Scanner(text);
            // println writes each line with the platform line separator and ends the file with
            // one.
            while (iscan.hasNextLine()){
               // Print all lines of the text area.
               printy.println(iscan.nextLine());

            }
            System.out.print(concatStr);
            printy.close();
        }
        saveFrame.setVisible(false);
    }
    
    /**
     * Each call builds a fresh panel, shadowing the static alias panel of the same name, and moves
     * the shared field and goButton into it, since a Swing component has only one parent.
     */
    public void saveDialog(){

        FlowLayout lay = new FlowLayout();
        saveFrame.setTitle("Save your CFG");
        JPanel myPan = new JPanel();
        myPan.setLayout(lay);
        JLabel extension = new JLabel(" .cfg");
        goButton.setActionCommand("savemyfile");
        // The button is shared, so register the listener only once
        if (goButton.getActionListeners().length == 0) {
            // A second listener here would make one click run saveFile twice.
            goButton.addActionListener(this);
        }
        myPan.add(field);
        myPan.add(extension);
        myPan.add(goButton);
        saveFrame.add(myPan);
        saveFrame.setSize(300, 75);
        saveFrame.setLocationRelativeTo(null);
        saveFrame.setVisible(true);
        myPan.repaint();
    }

    /**
     * Lays out five label and field rows in the static panel with FlowLayout, so rows wrap by the
     * 400x200 frame width rather than sitting in a grid.
     */
    public void initAlias(){
        aliasFrame.setSize(400, 200);
        FlowLayout flow = new FlowLayout();
        myPan.setLayout(flow);
        aliasN = new JLabel("Alias called ");
        aliasD = new JLabel(" does ");
        myPan.add(aliasN);
        myPan.add(name);
        myPan.add(aliasD);
        myPan.add(does);
        myPan.add(aliasN2);
        myPan.add(name2);
        myPan.add(aliasD2);
        myPan.add(does2);
        myPan.add(aliasN3);
        myPan.add(name3);
        myPan.add(aliasD3);
        myPan.add(does3);
        myPan.add(aliasN4);
        myPan.add(name4);
        myPan.add(aliasD4);
        myPan.add(does4);
        myPan.add(aliasN5);
        myPan.add(name5);
        myPan.add(aliasD5);
        myPan.add(does5);
        // This local Insert button shadows the static Save File goButton and stays reachable only
        // through the panel.
        JButton goButton = new JButton("Insert");
        goButton.setToolTipText("Insert alias @ caret position. Default is 1.");
        goButton.setActionCommand("aliasinsert");
        goButton.addActionListener(this);
        myPan.add(goButton);
        aliasFrame.add(myPan);
        aliasFrame.setLocationRelativeTo(null);        
    }
    
    /**
     * Builds the gravity frame once at startup, so insertGravity only shows it. The Insert button
     * is added to the frame first and then to newPan, which takes it over, so it appears inside
     * the panel.
     */
    public void initGravity(){
        JPanel newPan = new JPanel();
        FlowLayout flow = new FlowLayout();
        newPan.setLayout(flow);
        JLabel hintLabel = new JLabel("Source Engine gravity default is 800.");
        newPan.add(gravMin);
        newPan.add(mGravMin);
        newPan.add(gravMax);
        newPan.add(mGravMax);
        newPan.add(gravInc);
        newPan.add(mGravInc);
        JButton grButton = new JButton("Insert");
        gravFrame.add(grButton);
        grButton.setToolTipText("Insert command with specified parameters.");
        grButton.setActionCommand("gravval");
        grButton.addActionListener(this);
        newPan.add(grButton);
        newPan.add(hintLabel);
        gravFrame.add(newPan);
        gravFrame.setSize(235, 165);
        gravFrame.setLocationRelativeTo(null);        
    }
    
    /**
     * Repeats the gravity layout; a call after initGravity would move the shared gravity fields
     * into a new panel and attach the gravval listener to a second button.
     */
    public void initEntity(){
        JPanel newPan = new JPanel();
        FlowLayout flow = new FlowLayout();
        newPan.setLayout(flow);
        JLabel hintLabel = new JLabel("Source Engine gravity default is 800.");
        newPan.add(gravMin);
        newPan.add(mGravMin);
        newPan.add(gravMax);
        newPan.add(mGravMax);
        newPan.add(gravInc);
        newPan.add(mGravInc);
        JButton grButton = new JButton("Insert");
        gravFrame.add(grButton);
        grButton.setToolTipText("Insert command with specified parameters.");
        grButton.setActionCommand("gravval");
        grButton.addActionListener(this);
        newPan.add(grButton);
        newPan.add(hintLabel);
        gravFrame.add(newPan);
        gravFrame.setSize(235, 165);
        gravFrame.setLocationRelativeTo(null);        
    }
    
    public void insertGravity(){
        gravFrame.setVisible(true);
    }
    
    public void insertAlias(){
        aliasFrame.setVisible(true);
    }
    
    public void getCurrentCaret(){
        x = textArea.getCaretPosition();
    }
    
    /**
     * Wraps both parts in quotes and inserts the line plus a newline at x. Example: x 0, alias a
     * and command b give alias "a" "b" of 13 characters, so x becomes 14, the start of the next
     * line.
     */
    public void receiveAlias(String alias, String command){
        String falias = "alias \"" + alias + "\" \"" + command + "\"";
        textArea.insert(falias + "\n", x);
        x += falias.length() + 1;
    }
}
