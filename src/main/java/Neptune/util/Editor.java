/*
 * Runs a Swing text editor that keeps several documents open in one frame and shows one at a time.
 * Each open document is an NTFile with its own text area, undo list, saved caret and modified
 * flag. makeCurrent rebuilds the View menu, swaps that area into the shared scroll pane and sets
 * currentFile and currentTa, which the menu handler, caret listener, Enter-key indenter and
 * Replace dialog all act on. setup must run before any file opens, because makeCurrent needs the
 * scroll pane and menus it builds. Every menu item goes through one listener that dispatches on
 * the item's text. Two Options commands rewrite the text line by line through a static read
 * cursor.
 */
package Neptune.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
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
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 *  The NEPTUNE Editor.
 */

public class Editor extends JFrame implements Runnable {

    /**
     * Read cursor for readLine: the index just past the last newline consumed. It is static, so
     * addGotTo and removeGotTo reset it to 0 before reading and afterwards copy str from it
     * onward.
     */
    static int tidyPosition = 0;
    String[] args;
    static int DELETE = 0;
    /**
     * Set to this at the end of run and passed as parent to the file choosers; before that it is
     * null.
     */
    Editor me = null;
    /**
     * Every open document in opening order, which is also the order of the View menu entries and
     * of the exit prompts; NTFile.startoff adds to it and NTFile.close removes from it.
     */
    Vector<NTFile> files = new Vector<NTFile>();
    /**
     * The single scroll pane whose viewport makeCurrent and clearCurrent swap, instead of
     * replacing the pane itself.
     */
    JScrollPane sp;

    /**
     * Read by startoff when each text area is built and by setup for the frame, so a later change
     * does not reach files already open.
     */
    Color bgColor = Color.white;
    Color fgColor = Color.black;

    /**
     * One listener shared by every menu item; it tells commands apart by the item text, and tells
     * the per-file View entries apart by source object.
     */
    final NTEActionListener mal = new NTEActionListener();

    //  The view menu contains file names of open windows.
    JMenu view = new JMenu("View");
    //  Other menus.
    JMenu file = new JMenu("File");
    JMenu edit = new JMenu("Edit");
    JMenu search = new JMenu("Search");
    JMenu options = new JMenu("Options");
    JMenu help = new JMenu("Help");

    //  View menu items.
    JMenuItem viewSplitwindow = new JMenuItem("Split Window");
    JMenuItem viewSizewindow = new JMenuItem("Size Window");
    JMenuItem viewClosewindow = new JMenuItem("Close Window");

    //  Options menu items.
    JMenuItem optionsTidy = new JMenuItem("Tidy", KeyEvent.VK_T);
    JMenuItem optionsAddGotTo = new JMenuItem("Add Got To", KeyEvent.VK_G);
    JMenuItem optionsRemoveGotTo = new JMenuItem("Remove Got To", KeyEvent.VK_R);
    JMenuItem optionsDARS = new JMenuItem("DARS", KeyEvent.VK_D);
    JMenuItem optionsAddJavaDoc = new JMenuItem("Add JavaDoc comments", KeyEvent.VK_J);

    //  Stuff for Replace...
    final JDialog jd = new JDialog(me, "Replace", false);
    /**
     * The frame's content panel, with the scroll pane in the centre and the status line to the
     * south; makeReplaceBox builds its own local panel with the same name.
     */
    JPanel jp = new JPanel();

    /**
     * When true, the next Enter release in the text area skips auto-indent once, and indentIt
     * clears it. Find sets it before prompting, and Repeat Last Find sets it on a miss.
     */
    boolean justFound = false;

    //  Where the text area currently lives.
    JTextArea currentTa;
    //  The JTextField in the south.  Tells about
    //  current line and column.
    JTextField jtf;
    /**
     * The document being edited. makeCurrent sets it together with currentTa, and clearCurrent
     * sets both to null when no file is left.
     */
    NTFile currentFile = null;

    //  Records current position for memo display.
    int currentLine = 0;
    int currentColumn = 0;
    int currentCaretPosition = 0;
    String memo = new String("Line: (unknown) Column: (unknown)");

    //  Used in the find function.
    String searchString = "";
    /**
     * searchString is shared by Find, Repeat Last Find and the Replace dialog buttons, so a term
     * entered through one of them is used by the others.
     */
    String replaceString = "";

    //  The Replace dialog.
    JFrame replaceFrame;

    //  The object that keeps the undo list.
    final UndoManager undo = new UndoManager();

    /**
     * Command-line arguments are file names to open at startup; run does the window building on
     * the new thread.
     */
    public static void main(String args[]) {
        Editor e = new Editor(args);
        Thread t = new Thread(e);
        t.start();
    }

    Editor(String args[]) {
        this.args = args;
    }

    /**
     * Runs on a non-daemon thread started from main, which keeps the program alive until the
     * frame is up; the frame's UI thread then keeps it alive after this returns.
     */
    public void run() {
        // These two items stay enabled whatever the file type, while Tidy, DARS and JavaDoc are
        // switched by makeCurrent according to the file name.
        optionsAddGotTo.setEnabled(true);
        optionsRemoveGotTo.setEnabled(true);

        try {
            //  Handle the X icon.
            addWindowListener(
                    new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    boolean ok = true;
                    // Same loop as the Exit command: each exit that succeeds removes files.get(0)
                    // through close, so the next file moves to index 0. A refusal stops the loop,
                    // and the process keeps running.
                    while (ok && files.size() > 0) {
                        makeCurrent(files.get(0));
                        if (files.get(0).exit() == false) {
                            ok = false;
                        }
                    }
                    if (ok) {
                        System.exit(0);
                    }
                }
            });

            //  Build the window, menu and text and positioning in it.
            setup();

            //  Read in any files specified on the command line.
            if (args.length > 0) {
                // Each open adds an entry even when the file is missing, so files.get(0) below
                // exists whenever an argument was given.
                for (int i = 0; i < args.length; i++) {
                    open(args[i]);
                }
                makeCurrent(files.get(0));
            }

            // pack runs after the files are loaded, so the frame is sized around the text area
            // that is then in the viewport.
            me = this;
            pack();

            //  Make the replace dialog box.
            makeReplaceBox();
        } catch (Exception e) {
            // Any startup failure is printed to standard output and run returns.
            e.printStackTrace(System.out);
        }

    }

    /** Do initial window setup.
     */
    void setup() {
        //  Stuff for first window.
        currentTa = new JTextArea(26, 80);
        // This first text area is shown before any file exists. It belongs to no NTFile, so it has
        // no undo list and no undo listener.
        currentTa.setTabSize(2);
        KeyListener iter = new KeyListener() {
            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    indentIt();
                }
            }

            public void keyTyped(KeyEvent e) {
            }
        };
        currentTa.addKeyListener(iter);
        setTitle("                       NEPTUNE editor");

        setBackground(bgColor);

        //  Handle the X icon.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // createMenuBar builds the View menu through updateView, which at this point finds no
        // files to list.
        setJMenuBar(createMenuBar());
        // The frame is shown before its content is added; run calls pack once the files are
        // loaded.
        setVisible(true);

        setLayout(new BorderLayout());
        jp.setLayout(new BorderLayout());
        getContentPane().add(jp);
        sp = new JScrollPane(currentTa);
        jp.add(sp, BorderLayout.CENTER);
        // Status line showing the caret's line and column, which NTECaretListener rewrites on
        // every caret move.
        jtf = new JTextField(memo);
        jp.add(jtf, BorderLayout.SOUTH);
    }

    /** Create the menu bar.
     */
    JMenuBar createMenuBar() {
        // Each item's text is also its action command, which NTEActionListener compares exactly,
        // so renaming an item means changing the matching branch there.
        JMenuBar menuBar = new JMenuBar();

        //  File menu.
        file.setMnemonic(KeyEvent.VK_F);
        JMenuItem menuItem = new JMenuItem("New", KeyEvent.VK_N);
        menuItem.addActionListener(mal);
        file.add(menuItem);
        menuItem = new JMenuItem("Open...", KeyEvent.VK_O);
        menuItem.addActionListener(mal);
        file.add(menuItem);
        menuItem = new JMenuItem("Save", KeyEvent.VK_S);
        menuItem.addActionListener(mal);
        file.add(menuItem);
        menuItem = new JMenuItem("Save As...", KeyEvent.VK_A);
        menuItem.addActionListener(mal);
        file.add(menuItem);
        menuItem = new JMenuItem("Close", KeyEvent.VK_C);
        menuItem.addActionListener(mal);
        file.add(menuItem);
        menuItem = new JMenuItem("Print...", KeyEvent.VK_P);
        menuItem.addActionListener(mal);
        file.add(menuItem);
        menuItem = new JMenuItem("Exit", KeyEvent.VK_X);
        menuItem.addActionListener(mal);
        file.add(menuItem);
        menuBar.add(file);

        //  Edit menu.
        edit.setMnemonic(KeyEvent.VK_E);
        menuBar.add(edit);
        menuItem = new JMenuItem("Cut");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                        ActionEvent.CTRL_MASK));
        menuItem.addActionListener(mal);
        edit.add(menuItem);
        menuItem = new JMenuItem("Copy");
        menuItem.addActionListener(mal);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                        ActionEvent.CTRL_MASK));
        edit.add(menuItem);
        menuItem = new JMenuItem("Paste");
        menuItem.addActionListener(mal);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                        ActionEvent.CTRL_MASK));
        edit.add(menuItem);
        menuItem = new JMenuItem("Clear");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                        0));
        menuItem.addActionListener(mal);
        edit.add(menuItem);
        menuItem = new JMenuItem("Undo");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                        ActionEvent.CTRL_MASK));
        menuItem.addActionListener(mal);
        edit.add(menuItem);
        menuItem = new JMenuItem("Redo");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                        ActionEvent.CTRL_MASK));
        menuItem.addActionListener(mal);
        edit.add(menuItem);

        //  Search menu.
        search.setMnemonic(KeyEvent.VK_S);
        menuBar.add(search);
        menuItem = new JMenuItem("Find...", KeyEvent.VK_F);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                        ActionEvent.CTRL_MASK));
        menuItem.addActionListener(mal);
        search.add(menuItem);
        menuItem = new JMenuItem("Repeat Last Find", KeyEvent.VK_L);
        menuItem.addActionListener(mal);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3,
                        0));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,
                        0));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5,
                        0));
        search.add(menuItem);
        menuItem = new JMenuItem("Replace...", KeyEvent.VK_R);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                        ActionEvent.CTRL_MASK));
        menuItem.addActionListener(mal);
        search.add(menuItem);

        //  View menu contains list of files currently
        //  being edited.
        view.setMnemonic(KeyEvent.VK_V);
        // Only the three fixed window items are in View at this point; file entries are added each
        // time makeCurrent calls updateView.
        updateView();
        menuBar.add(view);

        //  Options menu.
        options.setMnemonic(KeyEvent.VK_O);
        menuBar.add(options);
        menuItem = new JMenuItem("Settings...", KeyEvent.VK_S);
        menuItem.addActionListener(mal);
        options.add(menuItem);
        menuItem = new JMenuItem("Colors...", KeyEvent.VK_C);
        menuItem.addActionListener(mal);
        options.add(menuItem);
        // These Options items are fields rather than locals so that run, makeCurrent and
        // clearCurrent can enable or disable them.
        optionsTidy.addActionListener(mal);
        options.add(optionsTidy);
        optionsAddGotTo.addActionListener(mal);
        options.add(optionsAddGotTo);
        optionsRemoveGotTo.addActionListener(mal);
        options.add(optionsRemoveGotTo);
        optionsDARS.addActionListener(mal);
        options.add(optionsDARS);
        optionsAddJavaDoc.addActionListener(mal);
        options.add(optionsAddJavaDoc);

        //  Help menu.
        help.setMnemonic(KeyEvent.VK_H);
        menuBar.add(help);
        menuItem = new JMenuItem("Commands...", KeyEvent.VK_C);
        menuItem.addActionListener(mal);
        help.add(menuItem);
        menuItem = new JMenuItem("About...", KeyEvent.VK_A);
        menuItem.addActionListener(mal);
        help.add(menuItem);

        menuBar.setVisible(true);
        return menuBar;
    }
    
    /** 
     *  A class to hold NEPTUNE Editor files.
     */
    private class NTFile {

        /**
         * Null for a document created by New until it is saved under a name; the title, the View
         * entry and the exit prompt then show "(No name)".
         */
        File file = null;
        /**
         * This document's own text area. makeCurrent puts it in the scroll pane, so switching
         * files keeps each text and caret separate.
         */
        JTextArea ta;
        // File name in pulldown menu.
        JMenuItem jmi;
        /**
         * Set by the document listener on an edit and cleared only after a write succeeds; exit
         * reads it to decide whether to prompt.
         */
        boolean modifiedSinceLastSave = false;
        /**
         * Updated by the caret listener while this file is shown, and restored by makeCurrent when
         * the file is shown again.
         */
        int caretPosition = 0;
        // Undo list for this file.
        UndoManager undo = new UndoManager();

        //  Creates a new, unnamed file.
        NTFile() throws Exception {
            // Builds an empty text area; startoff adds it to files and makes it current.
            startoff();
        }

        //  Creates a file using a file name.
        NTFile(String name) throws Exception {
            // file is set before startoff so that the title and the View entry built by
            // makeCurrent already show the name.
            file = new File(name);
            // startoff adds this document to files before the stream is opened. If the file is
            // missing, the constructor throws, but an empty document with this name stays open and
            // current.
            startoff();

            //  Read in the file contents.
            FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            // read installs a new document built from the stream, so the undo listener that
            // startoff attached stays on the old document and not on this one.
            ta.read(br, br);
            // The area now holds the new document from read, which has no undo listener yet, so
            // this call attaches one.
            makeCurrent(this);
        }

        //  Create a file using a File object.
        NTFile(File f) throws Exception {
            file = f;
            startoff();

            //  Read in the file contents.
            FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            ta.read(br, br);
            makeCurrent(this);
        }

        //  Stores the name of this file in the proper menu item.
        void setJMI(JMenuItem jmi) {
            this.jmi = jmi;
        }

        //  Initialization that is common to all constructors.
        void startoff() {
            // Every document gets a 30 by 80 area in 20-point monospace, in the colours current
            // when it is built.
            ta = new JTextArea(30, 80);
            Font font = new Font("Monospaced", Font.PLAIN, 20);
            ta.setFont(font);
            ta.setForeground(fgColor);
            ta.setBackground(bgColor);
            ta.setEditable(true);
            ta.setCaretPosition(0);
            // The caret listener is registered on the component and not on the document, so it
            // stays in place when read replaces the document.
            ta.addCaretListener(new NTECaretListener());

            //  Set up undo capability.
            ta.getDocument().addUndoableEditListener(
                    new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent e) {
                    //  Remember the edit and update the menus.
                    UndoableEdit edit = e.getEdit();
                    // Here undo is this NTFile's own list, which hides the editor-wide field of
                    // the same name.
                    undo.addEdit(edit);
                    currentFile.modifiedSinceLastSave = true;
                }
            });

            // The document is added before makeCurrent, because makeCurrent rebuilds the View menu
            // from files and that list must already contain it.
            files.add(this);
            makeCurrent(this);
        }

        //  Handle the Exit menu item and window X.
        //  Return true if it's OK to exit, false to
        //  back out.
        boolean exit() {
            // result starts true, so answering No, or closing the prompt without choosing, lets
            // the file close unsaved.
            boolean result = true;
            int yesno = 0;
            if (modifiedSinceLastSave) {
                //  This file has been modified since we
                //  last saved.  
                int choice = JOptionPane.showConfirmDialog(null,
                        "Save file before closing?",
                        (file != null ? file.getName() : "(No name)") + " has unsaved modifications", JOptionPane.YES_NO_CANCEL_OPTION);
                //  Figure out whether user wants to abort exit.
                if (choice == JOptionPane.YES_OPTION) {
                    // save writes currentTa, which the Exit loop and the Close command make this
                    // file's before calling exit. If the write fails, the flag stays set and exit
                    // backs out instead of closing; a file with no name fails this way.
                    save();
                    if (modifiedSinceLastSave) {
                        result = false;
                    }
                }
                if (choice == JOptionPane.CANCEL_OPTION) {
                    result = false;
                }
            }
            //  Exit.
            if (result != false) {
                // close drops this document from files and shows a neighbouring one.
                close();
            }
            return result;
        }

        //  Close the current window.
        void close() {
            // Example: closing B in [A, B, C] leaves [A, C] and shows C; closing C there shows B;
            // closing the only file leaves none and calls clearCurrent.
            int i = files.indexOf(this);
            files.remove(this);
            if ((i + 1) < files.size()) {
                makeCurrent(files.get(i));
            } else if (files.size() > 0) {
                makeCurrent(files.get(files.size() - 1));
            } else {
                clearCurrent();
            }
        }

        //  Save the current file with its current name.
        void save() {
            // With a null file this ends in the error dialog, not a chooser; the Save command
            // sends unnamed files to saveAs instead.
            save(file);
        }

        //  Save current file with its current name or a third party name.
        void save(File file) {
            try {
                // The name and the text come from currentFile and currentTa, not from this object,
                // so the file to be saved must be the current one.
                currentFile.file = file;
                FileWriter fw = new FileWriter(currentFile.file);
                fw.write(currentTa.getText());
                fw.close();
                // Refreshes the title and the View entry so they show the new name.
                makeCurrent(currentFile);
                // Reached only after the write and close succeed; on an exception the flag keeps
                // its old value.
                modifiedSinceLastSave = false;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null,
                        "Could not save " + file + ": " + e.toString(),
                        "Save failed", JOptionPane.ERROR_MESSAGE);
            }
        }

        //  Save the current file under a user-specified
        //  name.
        void saveAs() {
            JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(new File(System.getProperty(
                    "user.dir")));
            // An open dialog is used to pick the target; the chosen file need not exist, since
            // FileWriter creates it.
            int returnVal = chooser.showOpenDialog(me);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                System.out.println("You chose to save as this file: " +
                        chooser.getSelectedFile().getName());
                try {
                    // save reports its own write errors in a dialog, so a failed write shows up
                    // there.
                    currentFile.save(chooser.getSelectedFile());
                } catch (Exception iee) {
                    //  Create a new NTFile.
                    try {
                        makeCurrent(new NTFile(chooser.getSelectedFile().getName()));
                    } catch (Exception eee) {
                        System.out.println(" Not supposed to get here.");
                        System.out.println(eee.toString());
                        eee.printStackTrace(System.out);
                        System.exit(0);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the View menu from scratch: the three fixed window items, a separator, then one
     * entry per open file, each stored back into its NTFile so the action listener can match it by
     * identity. Files one to nine get Alt+1 to Alt+9. From the tenth on, the key is VK_1 + i + 7,
     * so index 9 maps to Alt+A, index 10 to Alt+B, and so on through the letters.
     */
    void updateView() {
        view.removeAll();
        view.add(viewSplitwindow);
        viewSplitwindow.addActionListener(mal);
        viewSplitwindow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6,
                        ActionEvent.CTRL_MASK));
        view.add(viewSizewindow);
        viewSizewindow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8,
                        ActionEvent.CTRL_MASK));
        viewSizewindow.addActionListener(mal);
        view.add(viewClosewindow);
        viewClosewindow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,
                        ActionEvent.CTRL_MASK));
        viewClosewindow.addActionListener(mal);
        view.add(new JSeparator());
        for (int i = 0; i < files.size(); i++) {
            NTFile ntfile = files.get(i);
            // A file built with the no-argument constructor has a null file and is listed as
            // "(No name)".
            JMenuItem ji = new JMenuItem(ntfile.file != null ? ntfile.file.getName() : "(No name)");
            ntfile.setJMI(ji);
            if (i < 9) {
                ji.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1 + i,
                        ActionEvent.ALT_MASK));
            } else {
                ji.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1 + i +
                        7, ActionEvent.ALT_MASK));
            }
            ji.addActionListener(mal);
            view.add(ji);
        }
        // The menu mnemonics are reset on every rebuild, and some are then set to '@' once there
        // are enough files. For example, index 13 gets VK_1 + 13 + 7, which is Alt+E, so with more
        // than 13 files Edit gives up its E mnemonic.
        edit.setMnemonic('e');
        file.setMnemonic('f');
        search.setMnemonic('s');
        view.setMnemonic('v');
        options.setMnemonic('o');
        help.setMnemonic('h');
        if (files.size() > 13) {
            edit.setMnemonic('@');
        }
        if (files.size() > 14) {
            file.setMnemonic('@');
        }
        if (files.size() > 22) {
            search.setMnemonic('@');
        }
        if (files.size() > 25) {
            view.setMnemonic('@');
        }
        if (files.size() > 23) {
            options.setMnemonic('@');
        }
        if (files.size() > 16) {
            help.setMnemonic('@');
        }
    }

    /**
     * Runs when the last file closes: the scroll pane is emptied and the file-type Options items
     * are turned off. currentFile and currentTa stay null until New or Open makes a file current
     * again.
     */
    void clearCurrent() {
        currentFile = null;
        currentTa = null;
        sp.setViewportView(currentTa);
        setTitle("(No name)            Editor");
        optionsTidy.setEnabled(false);
        optionsDARS.setEnabled(false);
        optionsAddJavaDoc.setEnabled(false);
    }

    //  Make the given file the one being edited.
    void makeCurrent(NTFile ntfile) {
        // ntfile must not be null, since its ta is read at once. Rebuilding the View menu first
        // means a newly added file already has its entry.
        updateView();
        currentFile = ntfile;
        currentTa = currentFile.ta;
        currentTa.setTabSize(2);
        // The check keeps the Enter-indent listener to one per text area, however often the file
        // is made current.
        if (currentTa.getKeyListeners().length == 0) {
            currentTa.addKeyListener(new KeyListener() {

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        indentIt();
                    }
                }

                public void keyTyped(KeyEvent e) {
                }
            });

        }
        sp.setViewportView(currentTa);
        //   Set title bar of current X window to current file name.
        if (currentFile.file != null) {
            setTitle(currentFile.file.getName() +
                    "                      NEPTUNE editor");
        } else {
            setTitle("(No name)            Editor");
        }
        // Restores the offset the caret listener saved while this file was last shown.
        currentTa.setCaretPosition(currentFile.caretPosition);

        //  Set up undo capability, once per document.
        if (((AbstractDocument) currentTa.getDocument()).getUndoableEditListeners().length == 0) {
        currentTa.getDocument().addUndoableEditListener(
                new UndoableEditListener() {

            public void undoableEditHappened(UndoableEditEvent e) {
                //  Remember the edit and update the menus.
                UndoableEdit edit = e.getEdit();
                currentFile.undo.addEdit(edit);
                currentFile.modifiedSinceLastSave = true;
            }
        });
        }

        // Moves focus to the text so that typing goes into the file just shown.
        currentTa.requestFocus();
        // An unnamed file matches no extension. Tidy is
        // only ever enabled here; it is disabled again in clearCurrent, not when switching to a
        // file of another type.
        String name = (currentFile.file != null) ? currentFile.file.getName() : "";
        if (name.endsWith(".java") ||
                name.endsWith(".php") ||
                name.endsWith(".css")) {
            optionsTidy.setEnabled(true);
        }
        // Unlike Tidy, these two are set on or off on every call; for example, switching from
        // A.java to B.dars turns JavaDoc off and DARS on.
        optionsDARS.setEnabled(name.endsWith(".dars"));
        optionsAddJavaDoc.setEnabled(name.endsWith(
                ".java"));
    }

    //   Open the file; a missing file is reported to the user.
    void open(String name) throws Exception {
        // NTFile adds itself to files before it reads, so a missing file still ends up open and
        // empty, as the message says; other read errors are passed on to the caller.
        try {
            NTFile f = new NTFile(name);
        } catch (FileNotFoundException fnfe) {
            JOptionPane.showMessageDialog(null,
                    "File " + name + " not found.  Opening empty document.",
                    "File not found", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    void open(File file) throws Exception {
        try {
            NTFile f = new NTFile(file);
        } catch (FileNotFoundException fnfe) {
            JOptionPane.showMessageDialog(null,
                    "File " + file.getName() +
                    " not found.  Opening empty document.", "File not found",
                    JOptionPane.INFORMATION_MESSAGE);
        }

    }

    /**
     *  Listener for caret events.
     */
    class NTECaretListener implements CaretListener {

        /**
         * Runs for every caret move in any NTFile's area and also saves the offset into
         * currentFile, so makeCurrent can restore it later.
         */
        public void caretUpdate(CaretEvent e) {
            // Any exception is ignored, and the status line keeps its last text.
            try {
                //  Printout current line and column in
                //  lower left-hand corner.
                currentLine = currentTa.getLineOfOffset(e.getDot()) + 1;
                // Both values are 1-based. Example: in "ab\ncd" a caret at offset 4 is on line
                // index 1, so Line is 2; that line starts at offset 3, so Column is 4 - 3 + 1 = 2.
                currentColumn = e.getDot() -
                        currentTa.getLineStartOffset(currentLine - 1) + 1;
                memo = new String(
                        "Line: " + currentLine + "    Column: " +
                        currentColumn);
                jtf.setText(memo);
                currentFile.caretPosition = e.getDot();

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Handles every menu item. Commands are matched by exact item text in one if-else chain, and a
     * command with no match is treated as a View file entry and found by source object.
     */
    class NTEActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            //   Get command
            String s = e.getActionCommand();

            // startoff inside the constructor already adds and shows the new file, so the
            // makeCurrent after it shows the same file.
            if (s.compareTo("New") == 0) {
                try {
                    NTFile nf = new NTFile();
                    makeCurrent(currentFile);
                } catch (Exception me) {
                }
            } else if (s.compareTo("Open...") == 0) {
                JFileChooser chooser = new JFileChooser();
                chooser.setCurrentDirectory(new File(System.getProperty(
                        "user.dir")));
                //   Enable multiple selections.
                chooser.setMultiSelectionEnabled(true);

                int returnVal = chooser.showOpenDialog(me);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    try {
                        File[] files = chooser.getSelectedFiles();
                        // Remember size of nttfile array.
                        int count = Editor.this.files.size();
                        // count is the list size before opening, which is the index of the first
                        // file opened now, since each open appends one NTFile even for a missing
                        // file.
                        for (int i = 0; i < files.length; i++) {
                            open(files[i]);
                        }
                        //  Make the first file just opened into
                        //  the current file.
                        makeCurrent(Editor.this.files.get(count));
                    } catch (Exception iee) {
                        //  Create a new NTFile.
                        try {
                            makeCurrent(new NTFile(chooser.getSelectedFile()));
                        } catch (Exception eee) {
                            System.out.println(" Not supposed to get here.");
                            System.out.println(eee.toString());
                            eee.printStackTrace(System.out);
                            System.exit(0);
                        }
                    }
                }
            } else if (s.compareTo("Save") == 0) {
                // An unnamed file goes through the chooser, because save alone cannot write it.
                if (currentFile.file == null) {
                    currentFile.saveAs();
                } else {
                    currentFile.save();
                }
           } else if (s.compareTo("Save As...") == 0) {
                currentFile.saveAs();
            } else if (s.compareTo("Close") == 0) {
                // Prompts for this one file as Exit does; on Cancel, or when the save fails, the
                // file stays open.
                currentFile.exit();
            } else if (s.compareTo("Print...") == 0) {
                try {
                    // JTextComponent.print shows a print dialog and prints the text; a failure is
                    // printed to standard output.
                    currentTa.print();
                } catch (Exception impe) {
                    System.out.println(impe.toString());
                }
            } else if (s.compareTo("Exit") == 0) {
                boolean ok = true;
                // Each open file is offered an exit prompt in turn; cancelling any of them stops
                // the exit.
                while (ok && files.size() > 0) {
                    // The file is made current first because exit may call save, which writes
                    // currentTa.
                    makeCurrent(files.get(0));
                    if (files.get(0).exit() == false) {
                        ok = false;
                    }
                }
                if (ok) {
                    System.exit(0);
                }
            } else if (s.compareTo("Cut") == 0) {
                currentTa.cut();
            } else if (s.compareTo("Copy") == 0) {
                currentTa.copy();
            } else if (s.compareTo("Paste") == 0) {
                currentTa.paste();
            } else if (s.compareTo("Clear") == 0) {
                // Clear removes the selection without putting it on the clipboard.
                currentTa.replaceSelection("");
            } else if (s.compareTo("Undo") == 0) {
                // Each file keeps its own undo list, so undo changes only the visible text area.
                try {
                    if (currentFile.undo.canUndo()) {
                        currentFile.undo.undo();
                    }
                } catch (CannotUndoException cce) {
                }
            } else if (s.compareTo("Redo") == 0) {
                try {
                    if (currentFile.undo.canRedo()) {
                        currentFile.undo.redo();
                    }
                } catch (CannotRedoException cce) {
                }
            } //  Search for a text string.  Pretty braindead.
            else if (s.compareTo("Find...") == 0) {
                // Set before prompting so the next Enter release in the text area skips indenting
                // once; it is cleared again if the prompt is cancelled.
                justFound = true;
                //  Prompt for search term.
                searchString = JOptionPane.showInputDialog("Text to find",
                        searchString);
                if (searchString == null) {
                    justFound = false;
                }
                //  Find text.
                if ((currentTa != null) && (searchString != null)) {
                    // Case-insensitive search from the caret forward. Selecting the match leaves
                    // the caret at its end, so a repeat continues after it: in "abcabc" with the
                    // caret at 0, "bc" selects 1 to 3, and a repeat then finds 4.
                    int i = currentTa.getText().toLowerCase().indexOf(
                            searchString.toLowerCase(),
                            currentTa.getCaretPosition());
                    if (i > -1) {
                        currentTa.setSelectionStart(i);
                        currentTa.setSelectionEnd(i + searchString.length());
                    } else {
                        JOptionPane.showMessageDialog(null,
                                "End of document", "Results",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } else if (s.compareTo("Repeat Last Find") == 0) {
                //  Text was searched for once.
                if ((searchString != null) && (searchString.length() > 0)) {
                    // Same search as Find but without a prompt; an empty or absent term does
                    // nothing.
                    int i = currentTa.getText().toLowerCase().indexOf(
                            searchString.toLowerCase(),
                            currentTa.getCaretPosition());
                    if (i > -1) {
                        currentTa.setSelectionStart(i);
                        currentTa.setSelectionEnd(i + searchString.length());
                    } else {
                        //  No more.  Cry.
                        justFound = true;
                        JOptionPane.showMessageDialog(null, "No more found.");
                    }
                }
            } else if (s.compareTo("Replace...") == 0) {
                showReplaceBox();
            } else if (s.compareTo("Split Window") == 0) {
            } else if (s.compareTo("Close Window") == 0) {
            } else if (s.compareTo("Settings...") == 0) {
            } else if (s.compareTo("Colors...") == 0) {
            } else if (s.compareTo("Tidy") == 0) {
                //  Remember caret position; A bit kludgy.
                int cp = currentTa.getCaretPosition();
                // Tidy, like DARS and AddJavaDoc below, takes the whole text and returns new text.
                // setText goes through the document, so the change reaches the undo listener and
                // marks the current file modified.
                currentTa.setText(Tidy.tidy(currentTa.getText()));
                // The caret goes back to the same numeric offset, which may now point at different
                // text if lines grew or shrank.
                currentTa.setCaretPosition(cp);
            } else if (s.compareTo("Add Got To") == 0) {
                //  Remember caret position; A bit kludgy.
                int cp = currentTa.getCaretPosition();
                try {
                    // A trace line is added after each qualifying statement, so the text after the
                    // caret shifts while the caret keeps its numeric offset.
                    currentTa.setText(addGotTo(currentTa.getText()));
                    currentTa.setCaretPosition(cp);
                } catch (NoClassDefFoundError ncdfe) {
                    JOptionPane.showMessageDialog(null,
                            "  Warning: Error in Add Got To, so nothing done.",
                            "Danger Will Robinson",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } else if (s.compareTo("Remove Got To") == 0) {
                //  Remember caret position; A bit kludgy.
                int cp = currentTa.getCaretPosition();
                try {
                    currentTa.setText(removeGotTo(currentTa.getText()));
                    currentTa.setCaretPosition(cp);
                } catch (NoClassDefFoundError ncdfe) {
                    JOptionPane.showMessageDialog(null,
                            "  Warning: Error in Add Got To, so nothing done.",
                            "Danger Will Robinson",
                            JOptionPane.INFORMATION_MESSAGE);
                }

            } else if (s.compareTo("DARS") == 0) {
                //  Remember caret position; A bit kludgy.
                int cp = currentTa.getCaretPosition();
                try {
                    // Reached only for files whose name ends in .dars, since makeCurrent enables
                    // this item only for them.
                    currentTa.setText(DARS.dars(currentTa.getText()));
                    currentTa.setCaretPosition(cp);
                } catch (NoClassDefFoundError ncdfe) {
                    JOptionPane.showMessageDialog(null,
                            "  Warning: Error in DARS, so nothing done.",
                            "Danger Will Robinson",
                            JOptionPane.INFORMATION_MESSAGE);
                }
             } else if (s.compareTo("Add JavaDoc comments") == 0) {
                //  Remember caret position; A bit kludgy.
                int cp = currentTa.getCaretPosition();
                try {
                    // Any exception from AddJavaDoc is swallowed; the text is unchanged unless
                    // setText had already run.
                    currentTa.setText(AddJavaDoc.addJavaDoc(currentTa.getText()));
                    currentTa.setCaretPosition(cp);
                } catch (Exception ncdfe) {
                }

            } else if (s.compareTo("About...") == 0) {
            } else {
                // View entries carry the file name as their text, so they land here. The entry is
                // matched by identity with the jmi that updateView stored in each NTFile, because
                // two files from different folders may share a name.
                JMenuItem ji = (JMenuItem) e.getSource();
                for (int i = 0; i < files.size(); i++) {
                    NTFile ntfile = files.get(i);
                    if (ji == ntfile.jmi) {
                        makeCurrent(ntfile);
                        return;
                    }
                }
                // Printed for any item text with no branch of its own and no matching file entry.
                System.out.println(" Do not know command " + s);
            }
        }
    }

    void showReplaceBox() {
        jd.setVisible(true);
    }

    /**
     * Builds the Replace dialog once, at startup. The two text fields are read fresh on each
     * button press, and every button acts on whatever currentTa is at that moment, so the dialog
     * follows file switches.
     */
    void makeReplaceBox() {
        Object unused = null;
        final JLabel oldLabel = new JLabel("Old text:");
        // The fields start with the values these strings hold at build time; later Find terms are
        // not copied into them.
        final JTextField oldText = new JTextField(searchString, 20);
        final JLabel newLabel = new JLabel("New text:");
        final JTextField newText = new JTextField(replaceString, 20);
        jd.setLocation(300, 300);
        JPanel jp = new JPanel();
        JButton findNext = new JButton("Find next");
        findNext.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                //   Get command
                searchString = oldText.getText();
                //  Find text.
                int i = currentTa.getCaretPosition() + 1;
                if (searchString.length() > 0) {
                    int dropTheInt = 0;
                    // Case-sensitive, unlike the Find menu, and it starts one past the caret, so a
                    // match that begins exactly at the caret is not found. When nothing matches,
                    // nothing happens.
                    i = currentTa.getText().indexOf(searchString, i);
                    if (i > -1) {
                        // The caret is set first and the selection after it, which selects the
                        // match and leaves the caret at its end.
                        currentTa.setCaretPosition(i);
                        currentTa.setSelectionStart(i);
                        currentTa.setSelectionEnd(i + searchString.length());
                        currentTa.requestFocus();
                    }
                } else {
                    JOptionPane.showMessageDialog(null,
                            "Nothing to find", "Results",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        JButton replaceIt = new JButton("Replace it");
        replaceIt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                //   Get command
                searchString = oldText.getText();
                // Replaces starting at the selection start, assuming the selection is the last
                // match. Nothing is replaced unless the selected text equals searchString.
                int i = currentTa.getSelectionStart();
                if (searchString.length() > 0) {
                    int dropTheInt = 0;
                    //  Replace text that has been found.
                    replaceString = newText.getText();
                    // getSelectedText is null when nothing is selected, and equalsIgnoreCase(null)
                    // is false, so nothing is replaced then. This check ignores case, but the
                    // search that follows does not.
                    if ((i > -1) && searchString.equalsIgnoreCase(currentTa.getSelectedText())) {
                        int j = i + searchString.length();
                        currentTa.replaceRange(replaceString, i, j);
                        // Searches from the end of the inserted replacement text.
                        i = currentTa.getText().indexOf(searchString, i + replaceString.length());
                        if (i > -1) {
                            currentTa.setCaretPosition(i);
                            currentTa.setSelectionStart(i);
                            currentTa.setSelectionEnd(i + searchString.length());
                            currentTa.requestFocus();
                        } else {
                            JOptionPane.showMessageDialog(null,
                                    "End of document", "Results",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                } else {
                    JOptionPane.showMessageDialog(null,
                            "Nothing to replace", "Results",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        JButton replaceAll = new JButton("Replace all");
        replaceAll.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                //  Get input.
                searchString = oldText.getText();
                replaceString = newText.getText();
                // Replace all starts at the caret, so text before it is left as it is; put the
                // caret at 0 to cover the whole document.
                int i = currentTa.getCaretPosition();
                if (searchString.length() > 0) {
                    int replacementCount = 0;
                    i = currentTa.getText().indexOf(searchString, i);
                    while (i > -1) {
                        //  Count up replacements.
                        replacementCount++;
                        //  Replace text that has been found.
                        int j = i + searchString.length();
                        currentTa.replaceRange(replaceString, i, j);
                        //  Move to end of replaced text.
                        i = i + replaceString.length();
                        // Searching from the end of the new text keeps a replacement that contains
                        // the term from matching again: replacing "a" with "aa" in "a" gives "aa"
                        // and reports one replacement.
                        i = currentTa.getText().indexOf(searchString, i);
                    }

                    JOptionPane.showMessageDialog(null,
                            "Made " + replacementCount + " replacements",
                            "Results", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // dispose hides the dialog, and showReplaceBox can show it again with its fields
                // as they were.
                jd.dispose();
            }
        });
        // Four rows of two: each label beside its field, then the four buttons in two rows.
        jp.setLayout(new GridLayout(4, 2));
        jp.add(oldLabel);
        jp.add(oldText);
        jp.add(newLabel);
        jp.add(newText);
        jp.add(findNext);
        jp.add(replaceIt);
        jp.add(replaceAll);
        jp.add(cancel);
        jd.setContentPane(jp);
        jd.pack();
        jd.setVisible(false);
    }

    /**
     * Auto-indent after Enter. It runs on key release, when the newline is already in the text,
     * and inserts at the caret as many spaces as begin the line above. Only spaces count, so a tab
     * ends the count. Example: after "    x = 1;" and Enter, four spaces are inserted and the
     * caret moves past them.
     */
    private void indentIt() {
        if (justFound == true) {
            justFound = false;
            return;
        }
        int caretPos = currentTa.getCaretPosition();
        String sofar = currentTa.getText();
        //  Get to position of last character typed.
        caretPos = caretPos - 2;
        // caret - 1 is the newline just typed, so caret - 2 is the last character of the line
        // above. When the newline is the first character of the text, this is -1 and nothing is
        // inserted.
        if (caretPos < 0) {
            return;
        }
        //  Go back to start of line.
        int blanks = 0;
        // Walks back to the newline before that line, or to -1 at the top of the text; the blanks
        // tally made here is reset before it is used.
        while (true && (caretPos >= 0)) {
            if ((caretPos >= sofar.length()) || (caretPos < 0) ||
                    (sofar.charAt(caretPos) == '\n')) {
                break;
            }
            caretPos--;
            blanks++;
        }
        //  Count how many spaces.
        blanks = 0;
        // Steps from that newline to the first character of the line above. When that line is
        // empty, this lands on the newline just typed, so no spaces are added.
        caretPos++;
        while (true && (caretPos < sofar.length()) && (caretPos >= 0)) {
            if ((caretPos < sofar.length()) && (caretPos >= 0) &&
                    (sofar.charAt(caretPos) == ' ')) {
                caretPos++;
                blanks++;
            } else {
                break;
            }
        }
        //  Indent and set caret.
        StringBuffer sf = new StringBuffer();
        for (int i = 0; i < blanks; i++) {
            sf.append(" ");
        }
        // Inserts at the live caret rather than at the scan position, so any text after the caret
        // moves right with it.
        int caretPos2 = currentTa.getCaretPosition();
        currentTa.insert(sf.toString(), caretPos2);
        currentTa.setCaretPosition(caretPos2 + blanks);
    }

    /**
     * Adds numbered trace lines to source text, reading it one line at a time. Outside a method
     * nothing is added, and the first line starting with six spaces switches into method mode
     * without being traced itself. In method mode, each line that starts with four spaces and ends
     * in ';', other than return, break and throw, is followed by a line with the same indent
     * printing "Got to N", with N counting from 0.
     */
    String addGotTo(String str) {
        StringBuffer result = new StringBuffer();
        String ignore = new String("abc");
        int labelNumber = 0;
        // readLine's cursor is static, so it must start at 0 for each pass.
        tidyPosition = 0;
        //  Read and modify each line.
        String s = readLine(str);
        boolean isInMethod = false;
        while (s != null) {
            result.append(s + "\n");
            //  Handle changes from out of methods to in methods.
            if (isInMethod == false) {
                if (s.startsWith("      ")) {
                    isInMethod = true;
                }
            } else if ((s.length() > 0) && s.startsWith("    ") &&
                    (s.charAt(s.length() - 1) == ';')) {
                if (s.trim().startsWith("return") == false &&
                        s.trim().startsWith("break") == false &&
                        s.trim().startsWith("throw") == false) {
                    //  Add spaces and text.
                    for (int i = 0; i < countBlanks(s); i++) {
                        result.append(" ");
                    }
                    // Example: "        x = 1;" is followed by "
                    // if(gotto)System.out.println("Got to 0");", and the next such statement gets
                    // 1.
                    result.append("if(gotto)System.out.println(\"Got to " +
                            labelNumber + "\");\n");
                    //  Increment label number.
                    labelNumber++;
                }
            } else if (s.indexOf("class") > -1) {
                // This test runs only in method mode, and only when the statement test fails, so a
                // statement line that mentions class is still traced.
                isInMethod = false;
            }
            //  Read next line.
            s = readLine(str);
        }
        // A last line with no newline is copied as it stands.
        result.append(str.substring(tidyPosition));
        return result.toString();


    }

    /**
     * Drops every line whose trimmed text starts with the trace prefix that addGotTo writes, and
     * keeps all other lines. As in addGotTo, a last line with no newline is copied as it stands.
     */
    String removeGotTo(String str) {
        StringBuffer result = new StringBuffer();
        String ignore = new String("abc");
        int labelNumber = 0;
        tidyPosition = 0;
        //  Read and modify each line.
        String s = readLine(str);
        boolean isInMethod = false;
        // Lines are tested after trimming, so trace lines at any indent are dropped whatever their
        // number.
        while (s != null) {
            //  Add lines that are not lines to remove.
            if (s.trim().startsWith("if(gotto)System.out.println(") == false) {
                result.append(s + "\n");
            }
            //  Read next line.
            s = readLine(str);
        }
        result.append(str.substring(tidyPosition));
        return result.toString();
    }

    /**
     * Reads the line starting at the shared static cursor tidyPosition and advances the cursor
     * past its newline. Callers must reset tidyPosition to 0 before the first call. A final line
     * with no trailing newline is never returned, so addGotTo and removeGotTo copy it separately; an empty
     * string yields null at once.
     */
    static String readLine(String str) {
        str.replace('e', 'E');
        int i = tidyPosition;
        //  Find newline.
        int j = str.indexOf('\n', i);
        if (j == -1) {
            return null;
        } else {
            // Example: for "ab\ncd" the first call returns "ab" and moves the cursor to 3; the
            // second call finds no newline and returns null, which leaves "cd" for the caller to
            // append.
            tidyPosition = j + 1;
            return str.substring(i, j);
        }
    }

    /**
     * Returns the number of leading spaces: the index of the first other character, or the full
     * length when the line is all spaces, so "" gives 0 and "   " gives 3.
     */
    static int countBlanks(String s) {
        int i = 0;
        for (i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                return i;
            }
        }
        return i;
    }
}
