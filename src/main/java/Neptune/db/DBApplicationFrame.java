/*
 * Provides an AWT editor for a database loaded from a file through DB. The File menu opens, saves
 * and closes it, and each loaded record gets a Keywords menu item that lists its entries in a
 * dialog. Choosing an entry runs editIt, which shows one text area per category. Closing that
 * window writes the text back into the category lines and checks each line of a linked category
 * against the linked record's entries. Edits set the shared changed flag, and MaybeSave and Save
 * write the database only while it is set.
 */
package Neptune.db;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Frame holding all editor state; every listener is an anonymous inner class that reads and writes
 * the fields below, so each new dialog replaces the one its field pointed to before.
 */
class DBApplicationFrame extends Frame {

	/**
	 * Refers to this frame so nested anonymous listeners can pass it as a dialog owner and call
	 * its methods.
	 */
	DBApplicationFrame test;
	/**
	 * Loaded database, or null when no file is open; Close and Open set it back to null before the
	 * Keywords menu is removed.
	 */
	DB db;
	/**
	 * dlg lists one record's entries; dlg1 holds the right-click action list or the new-entry name
	 * prompt; dlg2 holds the rename prompt or the missing-linked-entry prompt.
	 */
	Dialog dlg, dlg2, dlg1;
	MenuBar mbar;
	Menu file, keywords;
	/**
	 * Entry shown in the editor window; the editor's close handler reads this field rather than
	 * the editIt parameter.
	 */
	DBEntry editEntry;
	List lst, lst1;
	/**
	 * listRecord is the record whose entries lst shows, and list row i matches position i of its
	 * entry vector.
	 */
	DBRecord rec, listRecord;
	/**
	 * One text area per category of the entry in the editor window, in category order.
	 */
	TextArea text[];
	String fileDirectory, fileTitle;
	Frame frm;
	/**
	 * 1 when the database has unsaved edits, 0 otherwise; Save clears it, and MaybeSave prompts
	 * only while it is 1.
	 */
	int changed;
	/**
	 * Holds the pieces of a category name split on <, >, [ and ], and how many pieces there were.
	 */
	int stCount;
	String[] tokens = new String[3];
	TextField tf;
	Choice entryChooser;

	public DBApplicationFrame(String title) {
		super(title);
		test = this;
		changed = 0;
		setLayout(new BorderLayout());
		// Closing the main window offers to save first, then ends the process.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				MaybeSave();
				dispose();
				System.exit(0);
			}
		});
		mbar = new MenuBar();
		file = new Menu("File");
		MenuItem fileOpen = new MenuItem("Open");
		fileOpen.setShortcut(new MenuShortcut(111));
		MenuItem fileSave = new MenuItem("Save");
		MenuItem fileSaveAs = new MenuItem("Save as");
		MenuItem fileClose = new MenuItem("Close");
		MenuItem fileExit = new MenuItem("Exit");
		file.add(fileOpen);
		file.add(fileSaveAs);
		file.add(fileSave);
		file.addSeparator();
		file.add(fileClose);
		file.add(fileExit);
		mbar.add(file);
		setMenuBar(mbar);
		// One listener serves every File item, matching the action command against each item
		// label.
		file.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent te) {
				if (te.getActionCommand().compareTo("Exit") == 0) {
					MaybeSave();
					dispose();
					System.exit(0);
				}
				if (te.getActionCommand().compareTo("Save") == 0) {
					Save();
				}
				if (te.getActionCommand().compareTo("Save as") == 0) {
					FileDialog f = new FileDialog(test, "Pick file to save as");
					f.setFilenameFilter(new RCHFilter());
					if (fileTitle != null) {
						f.setDirectory(fileDirectory);
						f.setFile(fileTitle);
					}
					f.setLocation(10, 10);
					f.setSize(600, 400);
					f.setModal(true);
					f.setMode(FileDialog.SAVE);
					f.show();
					// A null file means the dialog was cancelled, and nothing changes.
					if (f.getFile() != null) {
						fileDirectory = f.getDirectory();
						fileTitle = f.getFile();
						db.setName(f.getDirectory() + f.getFile());
						test.setTitle(f.getDirectory() + f.getFile());
						// Forcing changed to 1 makes Save write even an unedited database under
						// the new name, since Save writes only while the flag is set.
						changed = 1;
						Save();
					}
				}
				if (te.getActionCommand().compareTo("Close") == 0) {
					// only a loaded file has a Keywords menu to remove
					if (db != null) {
						MaybeSave();
						db = null;
						// Keywords is added after File, so removing the last menu drops it.
						mbar.remove(mbar.getMenuCount() - 1);
						if (dlg != null)
							dlg.dispose();
						if (frm != null)
							frm.dispose();
						setTitle("DB Editor - (No RCH file opened yet)");
					}
				}
				if (te.getActionCommand().compareTo("Open") == 0) {
					FileDialog f = new FileDialog(test, "RCH Editor");
					f.setMode(FileDialog.LOAD);
					f.setFilenameFilter(new RCHFilter());
					if (fileTitle != null) {
						f.setDirectory(fileDirectory);
						f.setFile(fileTitle);
					}
					f.setLocation(10, 10);
					f.setSize(600, 400);
					f.setModal(true);
					f.show();
					if (f.getFile() != null) {
						try {
							// Offers to save the current database before it is replaced.
							MaybeSave();
							fileDirectory = f.getDirectory();
							fileTitle = f.getFile();
							if (db != null) {
								db = null;
								mbar.remove(mbar.getMenuCount() - 1);
								if (dlg != null)
									dlg.dispose();
								if (frm != null)
									frm.dispose();
								setTitle("DB Editor - (No RCH file opened yet)");
							}
							// The wait cursor shows while DB reads the file and is restored after
							// a successful load.
							Cursor old = test.getCursor();
							Cursor c = new Cursor(Cursor.WAIT_CURSOR);
							test.setCursor(c);
							db = new DB(f.getDirectory() + f.getFile());
							test.setCursor(old);
						} catch (IOException e) {
							// A failed load is reported in the title, as a failed save is, and
							// leaves no file open; db was already cleared above, so there is
							// nothing to save.
							MaybeSave();
							test.setCursor(Cursor.getDefaultCursor());
							test.setTitle("DB Editor - " + e.toString());
							return;
						}
						setTitle("DB Editor - " + db.getName());
						// One item per record, labelled with the record name plus "...", which the
						// listener below matches back to its record.
						keywords = new Menu("Keywords");
						for (int i = 0; i < db.getRecord().size(); i++) {
							DBRecord r = (DBRecord) db.getRecord().elementAt(i);
							keywords.add(new MenuItem(r.getName() + "..."));
						}
						mbar.add(keywords);
						keywords.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent te) {
								for (int i = 0; i < db.getRecord().size(); i++) {
									rec = (DBRecord) db.getRecord().elementAt(i);
									if (te.getActionCommand().compareTo(rec.getName() + "...") == 0) {
										// Sorting first lines up list rows with positions in the
										// entry vector, which delete, rename and edit all rely on.
										rec.alphabetize();
										listRecord = rec;
										lst = new List(2, false);
										for (int j = 0; j < rec.getEntry().size(); j++) {
											DBEntry e = (DBEntry) rec.getEntry().elementAt(j);
											lst.add(e.getName());
										}
										// The placeholder row sits at index equal to the entry
										// count, e.g. index 3 for three entries, which the action
										// listener uses to detect a request for a new entry.
										lst.add("(New entry)");
										lst.select(0);
										// Only one entry dialog exists at a time; opening another
										// record disposes the earlier one.
										if (dlg != null)
											dlg.dispose();
										dlg = new Dialog(test, "Choose " + rec.getName() + " entry");
										dlg.setLocation(10, 10);
										dlg.setSize(600, 400);
										ScrollPane sp = new ScrollPane();
										sp.setSize(dlg.getWidth() - sp.getVScrollbarWidth(),
												dlg.getHeight() - sp.getHScrollbarHeight());
										lst.setSize(sp.getWidth(), sp.getHeight());
										sp.add(lst);
										dlg.add(sp);
										dlg.setModal(false);
										dlg.show();
										dlg.addWindowListener(new WindowAdapter() {
											public void windowClosing(WindowEvent we) {
												dlg.dispose();
											}
										});
										lst.addKeyListener(new KeyListener() {
											public void keyPressed(KeyEvent e) {
												// Delete removes the selected entry from both the
												// record and the list; the index check rejects no
												// selection (-1) and the placeholder row, e.g. index
												// 3 when there are three entries.
												if (e.getKeyCode() == KeyEvent.VK_DELETE) {
													int i = -1;
													i = lst.getSelectedIndex();
													boolean flag1 = (i < listRecord.getEntry().size());
													boolean flag2 = (i > -1);
													if (flag1 & flag2) {
														DBEntry e1 = (DBEntry) listRecord.getEntry().elementAt(i);
														listRecord.getEntry().remove(i);
														lst.remove(i);
														// Reselecting the same index highlights the row that
														// moved up into the removed one's place.
														lst.select(i);
														changed = 1;
													}
												}
											}

											public void keyReleased(KeyEvent e) {
											}

											public void keyTyped(KeyEvent e) {
											}
										});
										lst.addMouseListener(new MouseListener() {
											public void mouseClicked(MouseEvent e) {
												// A button-3 click opens a modal list of actions for
												// the selected entry; picking an item runs it and
												// then closes the list.
												if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
													dlg1 = new Dialog(test, "Pick desired action");
													dlg1.setLocation(300, 300);
													dlg1.setSize(200, 100);
													dlg1.setModal(true);
													dlg1.setLayout(new GridLayout(1, 1));
													lst1 = new List();
													lst1.add("Delete");
													lst1.add("Rename");
													lst1.add("(No action-Cancel)");
													dlg1.add(lst1);
													lst1.addItemListener(new ItemListener() {
														public void itemStateChanged(ItemEvent ie) {
															if (lst1.getSelectedItem().compareTo("Delete") == 0) {
																int i = -1;
																i = lst.getSelectedIndex();
																boolean flag1 = (i < listRecord.getEntry().size());
																boolean flag2 = (i > -1);
																if (flag1 & flag2) {
																	DBEntry e = (DBEntry) listRecord.getEntry()
																			.elementAt(i);
																	listRecord.getEntry().remove(i);
																	lst.remove(i);
																	lst.select(i);
																	changed = 1;
																}
															}
															if (lst1.getSelectedItem().compareTo("Rename") == 0) {
																dlg2 = new Dialog(test, "New name for entry ");
																dlg2.setLocation(400, 400);
																dlg2.setSize(200, 200);
																dlg2.setModal(true);
																dlg2.setLayout(new GridLayout(4, 1));
																Label l = new Label("New entry name");
																dlg2.add(l);
																tf = new TextField("", 30);
																dlg2.add(tf);
																Button ok = new Button("OK");
																dlg2.add(ok);
																ok.addActionListener(new ActionListener() {
																	public void actionPerformed(ActionEvent e) {
																		String str = tf.getText();
																		// An empty name leaves the entry unchanged.
																		if (str.compareTo("") != 0) {
																			int i = -1;
																			i = lst.getSelectedIndex();
																			boolean flag1 = (i < listRecord.getEntry()
																					.size());
																			boolean flag2 = (i > -1);
																			if (flag1 & flag2) {
																				DBEntry e2 = (DBEntry) listRecord
																						.getEntry().elementAt(i);
																				boolean flag = false;
																				// If the new name already matches a row in the list,
																				// the selected entry is removed rather than renamed;
																				// otherwise the entry and its row both take the new
																				// name.
																				for (int j = 0; j < lst
																						.getItemCount(); j++) {
																					if (str.compareTo(lst.getItem(
																							j))==0) {
																						listRecord.getEntry().remove(i);
																						lst.remove(i);
																						lst.select(i);
																						flag = true;
																					}
																				}
																				if (!flag) {
																					e2.setName(str);
																					lst.replaceItem(str, i);
																				}
																				changed = 1;
																			}
																		}
																		dlg2.dispose();
																	}
																});
																Button cancel = new Button("Cancel");
																dlg2.add(cancel);
																cancel.addActionListener(new ActionListener() {
																	public void actionPerformed(ActionEvent e) {
																		dlg2.dispose();
																	}
																});
																dlg2.show();
															}
															dlg1.dispose();
														}
													});
													dlg1.show();
												}
											}

											public void mouseEntered(MouseEvent e) {
											}

											public void mouseExited(MouseEvent e) {
											}

											public void mousePressed(MouseEvent e) {
											}

											public void mouseReleased(MouseEvent e) {
											}
										});
										// An AWT List fires an action on double-click or Enter.
										lst.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent te) {
												if (lst.getSelectedIndex() == listRecord.getEntry().size()) {
													dlg1 = new Dialog(test, "Name the new entry ");
													dlg1.setLocation(100, 100);
													dlg1.setSize(200, 200);
													dlg1.setModal(true);
													dlg1.setLayout(new GridLayout(4, 1));
													Label l = new Label("New entry name");
													dlg1.add(l);
													tf = new TextField("", 30);
													dlg1.add(tf);
													Button ok = new Button("OK");
													dlg1.add(ok);
													ok.addActionListener(new ActionListener() {
														public void actionPerformed(ActionEvent e) {
															String str = tf.getText();
															if (str.compareTo("") != 0) {
																DBEntry ne = new DBEntry(str, listRecord);
																listRecord.getEntry().addElement(ne);
																changed = 1;
																// The new name goes in just above the placeholder so
																// the placeholder stays last and its index still
																// equals the entry count; the list is not re-sorted
																// until the record is opened again.
																lst.remove(lst.getItemCount() - 1);
																lst.add(str);
																lst.add("(New entry)");
															}
															dlg1.dispose();
														}
													});
													Button cancel = new Button("Cancel");
													dlg1.add(cancel);
													cancel.addActionListener(new ActionListener() {
														public void actionPerformed(ActionEvent e) {
															dlg1.dispose();
														}
													});
													dlg1.show();
												} else {
													// Any other row opens the editor for that entry and
													// marks the database changed even if nothing is then
													// edited.
													editEntry = (DBEntry) listRecord.getEntry()
															.elementAt(lst.getSelectedIndex());
													editIt(listRecord, editEntry);
													changed = 1;
												}
											}
										});
									}
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Builds a fresh editor window for one entry, disposing any earlier one, because the close
	 * handler works on the shared text and editEntry fields.
	 */
	public void editIt(DBRecord rec, DBEntry e) {
		if (frm != null)
			frm.dispose();
		frm = new Frame("Edit " + rec.getName() + ": " + e.getName());
		frm.setSize(600, 400);
		frm.setLocation(10, 10);
		ScrollPane sp = new ScrollPane();
		sp.setSize(frm.getWidth() - sp.getVScrollbarWidth(), frm.getHeight() - sp.getHScrollbarHeight());
		Container dlgContentPane = new Container();
		GridBagLayout gbl = new GridBagLayout();
		dlgContentPane.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		Label cat[] = new Label[e.getCategory().size()];
		text = new TextArea[e.getCategory().size()];
		Font f = dlgContentPane.getFont();
		Font f1 = new Font("SansSerif", Font.PLAIN, 14);
		int i = 5;
		Font f2 = new Font("SansSerif", Font.BOLD, 18);
		dlgContentPane.setFont(f2);
		// Each category gets 130 pixels (20 for its label, 110 for its text area) plus 5 overall,
		// e.g. three categories give a content height of 395.
		dlgContentPane.setSize(sp.getWidth() - 20, 5 + 130 * e.getCategory().size());
		for (int j = 0; j < e.getCategory().size(); j++) {
			DBCategory ec = (DBCategory) e.getCategory().elementAt(j);
			String s = new String(ec.getName());
			// category name tokens: label, column width, linked record name
			StringTokenizer st = new StringTokenizer(s, "<>[]");
			// Example: a name such as Author<40>[People] yields Author, 40 and People, so the
			// label reads Author, the area is 40 columns wide and the category links to the People
			// record.
			stCount = st.countTokens();
			for (int k = 0; k < stCount; k++) {
				tokens[k] = st.nextToken();
			}
			cat[j] = new Label(tokens[0]);
			cat[j].setSize(dlgContentPane.getWidth(), 20);
			i += 20;
			gbl.setConstraints(cat[j], gbc);
			dlgContentPane.add(cat[j]);
			// Without a width token the text area defaults to 80 columns.
			int columns = 80;
			if (stCount > 1)
				columns = (Integer.parseInt(tokens[1]));
			// Scrollbar mode 0 is TextArea.SCROLLBARS_BOTH.
			text[j] = new TextArea("", 6, columns, 0);
			// Lines are joined with a newline between them but none after the last, so breakout on
			// close returns the same lines.
			for (int l = 0; l < ec.getLine().size(); l++) {
				String s1 = (String) ec.getLine().elementAt(l);
				text[j].append(s1);
				if (l != ec.getLine().size() - 1)
					text[j].append("\n");
			}
			text[j].setFont(f1);
			gbl.setConstraints(text[j], gbc);
			dlgContentPane.add(text[j]);
			i += 110;
		}
		dlgContentPane.setVisible(true);
		sp.add(dlgContentPane);
		frm.add(sp);
		frm.show();
		frm.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// On close, every category's text replaces its lines; for linked categories each
				// non-empty line is also checked against the linked record's entry names.
				for (int j = 0; j < editEntry.getCategory().size(); j++) {
					DBCategory ec = (DBCategory) editEntry.getCategory().elementAt(j);
					String s = new String(ec.getName());
					StringTokenizer st = new StringTokenizer(s, "<>[]");
					stCount = st.countTokens();
					for (int k = 0; k < stCount; k++) {
						tokens[k] = st.nextToken();
					}
					String str = text[j].getText();
					ec.setLine(breakout(str));
					if (stCount > 2) {
						int p = 0;
						// The linked record is the one whose name's first token equals the third
						// token of the category name; only the first match is used.
						for (int q = 0; q < db.getRecord().size(); q++) {
							DBRecord rc = (DBRecord) db.getRecord().elementAt(q);
							String s1 = new String(rc.getName());
							StringTokenizer st1 = new StringTokenizer(s1, "<>[]");
							String tk;
							tk = st1.nextToken();
							if (tk.compareTo(tokens[2]) == 0) {
								// StringTokenizer skips empty lines, so blank lines are never
								// checked.
								StringTokenizer st2 = new StringTokenizer(text[j].getText(), "\n");
								int ct = st2.countTokens();
								String[] ssTokens = new String[ct];
								for (int k1 = 0; k1 < ct; k1++) {
									ssTokens[k1] = st2.nextToken();
									boolean fnd = false;
									for (int x = 0; x < rc.getEntry().size(); x++) {
										DBEntry tec = (DBEntry) rc.getEntry().elementAt(x);
										String tent = new String(tec.getName());
										if (ssTokens[k1].compareTo(tent) == 0) {
											fnd = true;
											break;
										}
									}
									// A line with no matching entry opens a modal prompt: keeping
									// the default adds it as a new entry of the linked record,
									// while choosing an existing entry replaces the line.
									if (fnd == false) {
										dlg2 = new Dialog(test, "No " + tk + " entry for " + ssTokens[k1]);
										dlg2.setLocation(100, 100);
										dlg2.setSize(500, 200);
										dlg2.setModal(true);
										dlg2.setLayout(new GridLayout(4, 1));
										CheckboxGroup cbg = new CheckboxGroup();
										Checkbox c1 = new Checkbox("Add new entry", cbg, true);
										Checkbox c2 = new Checkbox("Choose from existing entries", cbg, false);
										dlg2.add(c1);
										dlg2.add(c2);
										entryChooser = new Choice();
										entryChooser.setEnabled(false);
										for (int z = 0; z < rc.getEntry().size(); z++) {
											DBEntry tent = (DBEntry) rc.getEntry().elementAt(z);
											entryChooser.add(tent.getName());
										}
										dlg2.add(entryChooser);
										c2.addItemListener(new ItemListener() {
											public void itemStateChanged(ItemEvent ie) {
												if (ie.getStateChange() == ItemEvent.SELECTED) {
													entryChooser.setEnabled(true);
												}
											}
										});
										c1.addItemListener(new ItemListener() {
											public void itemStateChanged(ItemEvent ie) {
												if (ie.getStateChange() == ItemEvent.SELECTED) {
													entryChooser.setEnabled(false);
												}
											}
										});
										Button ok = new Button("OK");
										dlg2.add(ok);
										ok.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent e) {
												dlg2.dispose();
											}
										});
										// A modal show blocks until OK disposes the dialog, so the
										// checkbox state read next is the user's final choice.
										dlg2.show();
										if (c2.getState() == true && entryChooser.getSelectedItem() != null) {
											ssTokens[k1] = new String(entryChooser.getSelectedItem());
											p++;
										} else {
											DBEntry ne = new DBEntry(ssTokens[k1], rc);
											rc.getEntry().add(ne);
										}
									}
								}
								// The category lines are rewritten with the corrected names only
								// when at least one line was replaced by a chosen entry.
								if (p > 0) {
									text[j] = new TextArea();
									for (int k1 = 0; k1 < ct; k1++) {
										text[j].append(ssTokens[k1]);
										ec.getLine().set(k1, ssTokens[k1]);
									}
								}
								break;
							}
						}
					}
				}
				frm.dispose();
			}
		});
	}

	/**
	 * Splits text at each newline into a vector of lines; empty text gives an empty vector, and a
	 * trailing newline adds an empty last line, e.g. a\nb\n gives a, b and an empty string.
	 */
	public Vector breakout(String s) {
		String s1;
		Vector vec = new Vector(10, 10);
		s1 = s;
		s1.trim();
		if (s1.length() == 0)
			s1 = null;
		// The loop ends when afterNewLine finds no further newline and returns null.
		while (s1 != null) {
			vec.addElement(toNewLine(s1));
			s1 = afterNewLine(s1);
		}
		return vec;
	}

	/**
	 * Returns the text before the first newline, or the whole string when there is none.
	 */
	public static String toNewLine(String s) {
		int i;
		i = s.indexOf("\n");
		if (i == -1)
			return s;
		return s.substring(0, i);
	}

	/**
	 * Returns the text after the first newline, or null when there is none, which ends breakout's
	 * loop.
	 */
	public static String afterNewLine(String s) {
		int i;
		i = s.indexOf("\n");
		if (i == -1)
			return null;
		return s.substring(i + 1);
	}

	/**
	 * Asks where to save only when a database is loaded and changed; cancelling the dialog
	 * discards the edits, while choosing a file renames the database before Save writes it.
	 */
	public void MaybeSave() {
		if (db != null) {
			if (changed == 1) {
				FileDialog f = new FileDialog(test, "Do you want to save " + db.getName() + "?");
				if (fileTitle != null) {
					f.setDirectory(fileDirectory);
					f.setFile(fileTitle);
				}
				f.setLocation(10, 10);
				f.setSize(600, 400);
				f.setModal(true);
				f.setMode(FileDialog.SAVE);
				f.show();
				if (f.getFile() != null) {
					fileDirectory = f.getDirectory();
					fileTitle = f.getFile();
					db.setName(f.getDirectory() + f.getFile());
					test.setTitle(f.getDirectory() + f.getFile());
					Save();
				}
			}
		}
	}

	/**
	 * The changed flag is cleared only after a successful write, so a failed write leaves the
	 * database marked as changed.
	 */
	public void Save() {
		if (db != null) {
			if (changed == 1) {
				try {
					Cursor old = test.getCursor();
					Cursor c = new Cursor(Cursor.WAIT_CURSOR);
					test.setCursor(c);
					// Writes the database to its current name, which Save as and MaybeSave set
					// first.
					db.CreateNewRCH(db.getName());
					changed = 0;
					test.setCursor(old);
				} catch (IOException e) {
					// A failed write is reported in the window title.
					String s = e.toString();
					test.setCursor(Cursor.getDefaultCursor());
					test.setTitle("DB Editor - " + s);
				}
			}
		}
	}

	/**
	 * Starts the editor with no file open; a database is loaded through File, Open.
	 */
	public static void main(String[] args) {
		DBApplicationFrame f = new DBApplicationFrame("DB Editor - (No RCH file opened yet)");
		f.setSize(600, 400);
		f.show();
	}

	class RCHFilter implements FilenameFilter {
		public boolean accept(File f, String s) {
			return false;
		}
	}
}
