/*
 * Edits a three-level menu kept as fixed-size binary records and shows each level as a List.
 * startApp loads a catalogue of item names from a bundled text resource, decodes the menu bytes
 * into rootList, level2Lists and level3Lists, writes a .bak copy through FileStore and shows the
 * root. commandAction is the one listener for every screen: it steps between levels using the
 * lists' current selections, adds catalogue items, and cuts, pastes or deletes rows while moving
 * the child-list array slots with them. It also opens a file browser or a skin folder to load
 * another menu file. saveMma rebuilds the parent, next-sibling and first-child links from the
 * lists, writing roots first, then level 2, then level 3.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MMAEditor extends MIDlet implements CommandListener {

	/**
	 * Replaced by each file operation, so it refers only to the last path used.
	 */
	public FileStore store;

	private Display display;
	/**
	 * Set by pauseApp. While it is null startApp treats the call as the first start and loads
	 * everything.
	 */
	private Displayable pausedDisplayable;

	private Command exitCommand = new Command("Выход", Command.EXIT, 1);
	private Command backCommand = new Command("Назад", Command.BACK, 2);
	private Command cutCommand = new Command("Вырезать", Command.SCREEN, 2); 
	private Command pasteCommand = new Command("Вставить", Command.SCREEN, 2); 
	private Command deleteCommand = new Command("Удалить", Command.SCREEN, 2);
	private Command addItemCommand = new Command("Добавить", Command.SCREEN, 2);
	/**
	 * Two commands with the same label. This one is the select command of itemsList and appends
	 * the chosen name, while addItemCommand on the menu lists only opens the catalogue.
	 */
	private Command addItemSelectCommand = new Command("Добавить", Command.SCREEN, 2);
	private Command editorCommand = new Command("Редактор", Command.BACK, 1);
	private Command findCommand = new Command("Найти", Command.SCREEN, 2);
	private Command backFindCommand = new Command("Назад", Command.BACK, 1);
	private Command okCommand = new Command("Ок", Command.SCREEN, 2);
	private Command toStartCommand = new Command("В начало списка", Command.SCREEN, 2);
	private Command toEndCommand = new Command("В конец списка", Command.SCREEN, 2);
	private Command installMenuCommand = new Command("Устан. меню из папки скина", Command.SCREEN, 2);
	private Command installCommand = new Command("Установить", Command.SCREEN, 2);
	private Command revertMenuCommand = new Command("Откатить меню", Command.SCREEN, 2);
	private Command saveMenuCommand = new Command("Сохранить меню", Command.SCREEN, 2);
	private Command openUcpCommand = new Command("Открыть mma_ucp", Command.SCREEN, 2);
	private Command openCommand = new Command("Открыть", Command.SCREEN, 0);
	private Command backLevelCommand = new Command("Назад", Command.BACK, 0);

	/**
	 * Row i of rootList owns level2Lists[i], and row j of level2Lists[i] owns level3Lists[i][j].
	 * Any edit that moves rows must move these slots the same way. The arrays are fixed at 16, so
	 * level2Lists[15] and level3Lists[15][15] double as the clipboard for cut child lists.
	 */
	private List rootList;
	private List [] level2Lists = new List [16];
	private List [][] level3Lists = new List [16][16];
	/**
	 * Holds the level-3 lists of a cut root item, by row index, until it is pasted.
	 */
	private List [] savedChildren = new List [16];
	private List itemsList;
	private List skinList;
	private TextBox searchBox;

	private List browseList;

	/**
	 * Scratch slot for the last icon loaded from menu/<name>.png. It is null when the resource is
	 * missing, and then the row has no image.
	 */
	private Image menuImage;
	private Image diskIcon;
	private Image folderIcon;
	private Image clipImage;

	/**
	 * The name and image of the last cut row, which paste inserts.
	 */
	public String clipName = "";
	public String currentPath = "/a/mobile/system/mma_ucp";
	public Image [] itemIcons = null;
	public String [] browseNames;

	/**
	 * The whole file as loaded. saveMma copies its header, its first 10 records and its bytes from
	 * dataEnd on, so it must stay the bytes read by the last readMma.
	 */
	private byte [] data;
	/**
	 * itemNames[k] and itemOffsets[k] give the name and byte offset of the k-th decoded item
	 * record. Both are sized recordCount, but only recordCount-10 entries are filled, and the rest
	 * stay null and 0.
	 */
	private String [] itemNames;
	private int [] itemOffsets;
	public int recordCount;
	public int dataEnd;
	/**
	 * Either 22 or 36, chosen in readMma from the byte at offset 41.
	 */
	public int recordSize=22;

	/**
	 * Current depth shown: 1 is root, 3 is deepest. SELECT below 3 adds one and back takes one
	 * away, so showLevel can find the list only through the parent lists' current selections.
	 */
	public int level=1;

	public String skinPath="/c/mobile/skins/";
	
	/**
	 * Missing browser icons are left null, so browser rows then show without an image.
	 */
	public MMAEditor() {
		display = Display.getDisplay(this);
		try {
			diskIcon = Image.createImage("/fbrowser/disk.png");
		} catch (IOException e) {
			diskIcon = null;
		}
		try {
			folderIcon = Image.createImage("/fbrowser/folder.png");
		} catch (IOException e) {
			folderIcon = null;
		}
		// Prefix search box for the catalogue, holding up to 255 characters and starting in
		// upper-case Latin input.
		searchBox = new TextBox("Начинается с ...", "", 255, TextField.ANY);
		searchBox.setInitialInputMode("MIDP_UPPERCASE_LATIN");
		searchBox.addCommand(backFindCommand);
		searchBox.addCommand(okCommand);
	}

	/**
	 * Order matters on first start. readMma must fill data before backupMma writes it, and
	 * showLevel(1) needs rootList built.
	 */
	public void startApp() {
		if (pausedDisplayable == null) {
			loadItems();
			readMma();
			backupMma();
			showLevel(1);
		} else {
			display.setCurrent(pausedDisplayable);
		}
	}

	/**
	 * Rebuilds every list from the file at currentPath. After a 10-byte header come recordCount
	 * records of recordSize bytes. The first 10 records are not menu items and are skipped. Each
	 * later record has its parent index in byte 1 and its 13-byte name at offset 6.
	 */
	public final void readMma() {
		System.out.println(">> read mma_ucp");
		rootList = new List(currentPath, Choice.IMPLICIT);
		rootList.addCommand(exitCommand);
		addListCommands(rootList);
		// Drops every child list from a previously opened file, so no stale list survives into the
		// new tree.
		for (int i=0; i<16; i++){
			if (level2Lists[i] != null){
				level2Lists[i] = null;
			}
			for (int j=0; j<16; j++){
				if (level3Lists[i][j] != null){
					level3Lists[i][j] = null;
				}
			}
		}

		store = new FileStore(currentPath);
		data = store.read();

		/* decode mma_ucp */
		System.out.println(">> decode mma");
		try {
			// the byte at offset 41 tells which record size the file uses
			if ((data[41] & 0xFF)==0 || (data[41] & 0xFF)==0xCC){
				recordSize = 36;
			}else{
				recordSize = 22;
			}
			// Read as unsigned, so a file holds at most 255 records.
			recordCount = data[2] & 0xFF;
			// Example: recordCount 30 with 22-byte records gives 30*22+10 = 670. Bytes from there
			// on are copied back unchanged by saveMma.
			dataEnd=recordCount*recordSize + 0xA;
			int fixedRecords=10;
			itemNames = new String[recordCount];
			itemOffsets = new int[recordCount];
			int index = 0;

			// Starts at record 10, which is byte 10*recordSize+10, and stops at the end of record
			// recordCount-1.
			for (int i = (fixedRecords * recordSize) + 0xA; i < (recordCount * recordSize) + 0xA; i += recordSize) {
				itemNames[index] = new String(data, i+6, 13).trim();
				itemOffsets[index] = i;
				index++;
				try {
					menuImage = Image.createImage("menu/" + new String(data, i+6, 13).trim() + ".png");
				} catch (IOException e) {
					menuImage = null;
				}
				// Byte 1 holds the parent's record index. Parent 9 marks a root item.
				if ((data[i + 1] & 0xFF)==9){
					System.out.println(" 1 "+new String(data, i+6, 13).trim());
					rootList.append(new String(data,  i+6, 13).trim(), menuImage);
				}else{
					int n;
					// n is the parent's position among the item records. Since roots are stored
					// first, n below the number of roots found so far means the parent is a root,
					// and the item goes to level2Lists[n]. For example, parent 12 gives n=2, so
					// with 5 roots the item joins level2Lists[2]. A larger n means the parent is a
					// level-2 item.
					if ((n = (data[i + 1] & 0xFF) - 10) >= rootList.size()) {
						System.out.println("   3 "+new String(data, i+6, 13).trim());
						// For a level-3 item, the parent's own record at 10 + parent*recordSize is
						// read. Its byte 1 minus 10 gives p, the root row, and its name at offset
						// 6 is matched against the rows of level2Lists[p] to find q.
						int p = data[10 + ((data[i + 1] & 0xFF) * recordSize) +1] - 10;
						int q;
						// Stops at the first row with the parent's name, so an item whose parent
						// name is repeated goes under the first such row.
						for (q=0; q<level2Lists[p].size(); q++){
							if (level2Lists[p].getString(q).equals(new String(data, (10 + ((data[i + 1] & 0xFF) * recordSize) +6), 13).trim())){
								break;
							}
						}
						if (level3Lists[p][q] == null){
							level3Lists[p][q] = new List(level2Lists[p].getString(q), Choice.IMPLICIT);
						}
						try {
							menuImage = Image.createImage("menu/" + new String(data, i+6, 13).trim() + ".png");
						} catch (IOException e) {
							menuImage = null;
						}
						level3Lists[p][q].append(new String(data, i+6, 13).trim(), menuImage);
						// Runs on every append, but a Command already on a MIDP screen is not
						// added again.
						level3Lists[p][q].addCommand(backCommand);
						addListCommands(level3Lists[p][q]);
					}else{
						System.out.println("  2 "+new String(data, i+6, 13).trim());
						if (level2Lists[n] == null){
							level2Lists[n] = new List(rootList.getString(n), Choice.IMPLICIT);
							level2Lists[n].addCommand(backCommand);
							addListCommands(level2Lists[n]);
						}
						try {
							menuImage = Image.createImage("menu/" + new String(data, i+6, 13).trim() + ".png");
						} catch (IOException e) {
							menuImage = null;
						}
						level2Lists[n].append(new String(data, i+6, 13).trim(), menuImage);
					}
				}
			}
		} catch (Exception e) {
			System.out.println(""+e);
		}

		// Gives every root row a level-2 list and every level-2 row a level-3 list, even an empty
		// one. This lets showLevel and saveMma index these slots without null checks.
		for (int i = 0; i < rootList.size(); i++){
			if (level2Lists[i] == null){
				level2Lists[i] = new List(rootList.getString(i), Choice.IMPLICIT);
				level2Lists[i].addCommand(backCommand);
				addListCommands(level2Lists[i]);
			}
			for (int j=0; j<level2Lists[i].size(); j++){
				if (level3Lists[i][j] == null){
					level3Lists[i][j] = new List(level2Lists[i].getString(j), Choice.IMPLICIT);
					level3Lists[i][j].addCommand(backCommand);
					addListCommands(level3Lists[i][j]);
				}
			}
		}
	}

	public final void saveMma() {
		System.out.println(">> save mma");
		store = new FileStore(currentPath);
		// Every write below goes in file order between openWrite and closeWrite.
		store.openWrite();
		// The new count is 10 fixed records plus every root, level-2 and level-3 row. For example,
		// roots of sizes [3 children each with 1 child] and [none] give 10+2+3+3 = 18.
		recordCount=10;

		for (int i=0; i<rootList.size(); i++){
			recordCount=recordCount+1;
			for (int j=0; j<level2Lists[i].size(); j++){
				recordCount=recordCount+1;
				if (level3Lists[i][j] != null){
					recordCount=recordCount+level3Lists[i][j].size();
				}
			}
		}
		// Cast to a byte, so only the low 8 bits of the count are stored.
		data[2]=(byte)recordCount;
		// Sets byte 3 of record 9, its first-child link, to record 10, where the first root is
		// written.
		data[9*recordSize+10+3]=10;
		// Writes the header and the 10 fixed records unchanged from data.
		store.write(data, 0, (10*recordSize)+10);

		/* save level 1 */
		System.out.println(">>> save Level 1");
		for (int i=0; i<rootList.size(); i++){
			// recordFor copies the item's original record by name, so bytes that are not set here
			// keep their loaded values. A name that is not in the loaded file gets an all-zero
			// record.
			byte [] recordData = recordFor(rootList.getString(i));
			// Byte 0 is only rewritten when it is 0 or 1. It becomes 1 if the item has children
			// and 0 otherwise, and any other value is kept.
			if (recordData[0]==0 || recordData[0]==1){
				if (level2Lists[i].size() > 0){
					recordData[0]=1;
				}else{
					recordData[0]=0;
				}
			}
			recordData[1]=9;
			// Roots take records 10 onward, so the next root of row i is record i+1+10. The last
			// root gets -1, which is stored as 0xFF.
			if(i==rootList.size()-1){
				recordData[2]=-1;
			}else{
				recordData[2]=(byte)(i+1+10);
			}
			int x=0;
			// x counts the level-2 rows under earlier roots, so the first child is at 10 + number
			// of roots + x. For example, 3 roots with 2, 0 and 4 children put the first child of
			// root 2 at 10+3+2+0 = 15.
			for (int k=0; i-k>0; k++){
				x=x+level2Lists[k].size();
			}
			if (level2Lists[i].size() == 0){
				recordData[3]=-1;
			}else{
				recordData[3]=(byte)(rootList.size()+x+10);
			}
			// A zero byte 5 is set to 65. The same is done at the other two levels.
			if (recordData[5]==0){
				recordData[5]=65;
			}
			// Writes the name's bytes in the platform default encoding from offset 6. Any bytes
			// after the name keep the copied record's values.
			for (int k=0; k<rootList.getString(i).getBytes().length; k++){
				recordData[6+k]=rootList.getString(i).getBytes()[k];
			}
			store.write(recordData, 0, recordData.length);
		}

		/* save level 2 */
		System.out.println(">>> save Level 2");
		// counter2 counts the level-2 records already placed, starting after the roots. After its
		// increment, counter2+10 is the record index of the next sibling. For example, with 3
		// roots the first level-2 item is record 13 and its sibling is record 14. counter3 starts
		// at the first level-3 position, which is after all roots and level-2 rows.
		int counter2 = rootList.size();
		int counter3 = rootList.size();
		for (int j = 0; j < rootList.size(); j++) {
			counter3 += level2Lists[j].size();
		}

		for (int i=0; i<rootList.size(); i++){
			if (level2Lists[i].size()>0){
				for (int j=0; j<level2Lists[i].size(); j++){
					counter2=counter2+1;
					byte [] recordData = recordFor(level2Lists[i].getString(j));
					if (recordData[0]==0 || recordData[0]==1){
						if (level3Lists[i][j].size() > 0){
							recordData[0]=1;
						}else{
							recordData[0]=0;
						}
					}
					recordData[1]=(byte)(i+10);
					if(j==level2Lists[i].size()-1){
						recordData[2]=-1;
					}else{
						recordData[2]=(byte)(counter2+10);
					}
					if (level3Lists[i][j].size() == 0){
						recordData[3]=-1;
					}else{
						// Gives the child block the next free level-3 index and then advances by
						// its size. This matches the order in which the level-3 loop writes the
						// blocks.
						recordData[3]=(byte)(counter3+10);
						counter3 = counter3 + level3Lists[i][j].size();
					}
					if (recordData[5]==0){
						recordData[5]=65;
					}
					for (int k=0; k<level2Lists[i].getString(j).getBytes().length; k++){
						recordData[6+k]=level2Lists[i].getString(j).getBytes()[k];
					}
					store.write(recordData, 0, recordData.length);
				}
			}
		}

		/* save level 3 */
		System.out.println(">>> save Level 3");
		// parentCounter walks the level-2 records so parentCounter-1+10 is the parent index.
		// siblingCounter walks level-3 records for the next-sibling link.
		int parentCounter = rootList.size();
		int siblingCounter = rootList.size();
		for (int j = 0; j < rootList.size(); j++) {
			siblingCounter += level2Lists[j].size();
		}

		for (int i = 0; i<rootList.size(); i++){
			if (level2Lists[i].size()>0){
				for (int j = 0; j < level2Lists[i].size(); j++) {
					parentCounter=parentCounter+1;
					for (int k=0; k<level3Lists[i][j].size(); k++){
						siblingCounter=siblingCounter+1;
						byte [] recordData = recordFor(level3Lists[i][j].getString(k));
						recordData[1]=(byte)(parentCounter-1+10);
						if(k==level3Lists[i][j].size()-1){
							recordData[2]=-1;
						}else{
							recordData[2]=(byte)(siblingCounter+10);
						}

						// Level-3 items never have children in this layout.
						recordData[3]=-1;
						if (recordData[5]==0){
							recordData[5]=65;
						}
						for (int m=0; m<level3Lists[i][j].getString(k).getBytes().length; m++){
							recordData[6+m]=level3Lists[i][j].getString(k).getBytes()[m];
						}
						store.write(recordData, 0, recordData.length);
					}
				}
			}
		}

		// Copies the bytes after the loaded records unchanged. dataEnd comes from the last
		// readMma, not from the new count.
		store.write(data, dataEnd, data.length - dataEnd);
		store.closeWrite();
	}

	/**
	 * Called right after readMma when a file is opened, so the .bak copy holds the file as it was
	 * loaded. installCommand writes no new backup.
	 */
	public final void backupMma() {
		System.out.println(">> backup mma");
		store = new FileStore(currentPath+".bak");
		store.write(data);
	}

	/**
	 * Takes the offset of the first record whose name equals menuItem. Offset 0 can only mean no
	 * match, because item offsets start at 10*recordSize+10. It returns a new array, so callers
	 * can change it without touching data.
	 */
	public final byte[] recordFor(String menuItem) {
		byte [] recordData;
		int menuOffset = 0;
		for (int j = 0; j < itemNames.length; j++) {
			if (menuItem.equals(itemNames[j])) {
				menuOffset = itemOffsets[j];
				break;
			}
		}
		if (menuOffset == 0) {
			return new byte[recordSize];
		}
		recordData = new byte[recordSize];
		System.arraycopy(data, menuOffset, recordData, 0, recordSize);
		return recordData;    
	}

	public final void loadItems() {
		System.out.println(">> read items");
		byte [] items=null;
		try {
			InputStream in = getClass().getResourceAsStream("/items.txt");
			items = new byte[in.available()];
			in.read(items);
			in.close();
		}catch (IOException e) {
			System.out.println(">> Not read profile");
		}

		int i, y=0;
		itemsList = new List("Список", Choice.IMPLICIT);
		itemsList.addCommand(editorCommand);
		itemsList.addCommand(addItemSelectCommand);
		itemsList.addCommand(findCommand);
		itemsList.addCommand(toStartCommand);
		itemsList.addCommand(toEndCommand);
		itemsList.setSelectCommand(addItemSelectCommand);
		// Splits the resource on CR LF pairs, one catalogue entry per line. For example,
		// "AB\r\nCD\r\n" gives AB and CD. Text after the last CR LF is not added.
		for (i=0; i+2<=items.length; i++){
			if (items[i]==13 && items[i+1]==10){
				itemsList.append(new String (items, y, i-y), null);
				y = (i+2);
			}
		}
	}

	/**
	 * The parameter shadows the level field. A level-3 list is reached through the root selection
	 * and then the selected row of that root's level-2 list. The listener is set every time
	 * because readMma builds new lists.
	 */
	public final void showLevel(int level) {
		System.out.println("Level = "+level);
		switch (level) {
			case 1:
				rootList.setCommandListener(this);
				display.setCurrent(rootList);
			break;
			case 2:
				level2Lists[rootList.getSelectedIndex()].setCommandListener(this);
				display.setCurrent(level2Lists[rootList.getSelectedIndex()]);
			break;
			case 3:
				level3Lists[rootList.getSelectedIndex()][level2Lists[rootList.getSelectedIndex()].getSelectedIndex()].setCommandListener(this);
				display.setCurrent(level3Lists[rootList.getSelectedIndex()][level2Lists[rootList.getSelectedIndex()].getSelectedIndex()]);
			break;
		}
	}

	/**
	 * Follows the same selection chain as showLevel, and returns 0 for any level other than 1 to
	 * 3.
	 */
	public final int selectedAt(int level) {
		switch (level) {
			case 1:
				return rootList.getSelectedIndex();
			case 2:
				return level2Lists[rootList.getSelectedIndex()].getSelectedIndex();
			case 3:
				return level3Lists[rootList.getSelectedIndex()][level2Lists[rootList.getSelectedIndex()].getSelectedIndex()].getSelectedIndex();
		}
		return 0;
	}

	public void pauseApp() {
		// startApp shows this screen again instead of reloading the file.
		pausedDisplayable = display.getCurrent();
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * The checks are separate ifs, not else-ifs. Each Command is its own object, so only the block
	 * for the command that fired runs.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}
		// SELECT on a level-3 list does nothing. The root has no backCommand, only exitCommand, so
		// back can only run from levels 2 and 3.
		if (command == List.SELECT_COMMAND && level < 3) {
			level=level+1;
			showLevel(level);
		}
		if (command == backCommand) {
			level=level-1;
			showLevel(level);
		}
		if (command == saveMenuCommand){
			saveMma();
		}
		if (command == addItemCommand) {
			itemsList.setCommandListener(this);
			display.setCurrent(itemsList);
		}
		if (command == findCommand) {
			searchBox.setCommandListener(this);
			display.setCurrent(searchBox);
		}
		if (command == backFindCommand){
			display.setCurrent(itemsList);
		}
		if (command == okCommand) {
			for (int i=0;i<itemsList.size();i++){
				int n;
				// n is the shorter of the query and the entry, and the first n characters of the
				// entry must equal the whole query. For example, with the query CAM, the entry
				// CAMERA matches but CA does not. The first match is selected, and with no match
				// the search box stays shown.
				if (searchBox.getString().length()>itemsList.getString(i).length()){
					n = itemsList.getString(i).length();
				}else{
					n = searchBox.getString().length();
				}
				if (itemsList.getString(i).substring(0, n).equals(searchBox.getString())){
					itemsList.setSelectedIndex(i, true);
					display.setCurrent(itemsList);
					break;
				}
			}
		}
		if (command == toStartCommand){
			itemsList.setSelectedIndex(0, true);
		}
		if (command == toEndCommand){
			itemsList.setSelectedIndex(itemsList.size()-1, true);
		}
		if (command == editorCommand) {
			// rootList's title is the path given to it by readMma. This returns from the
			// catalogue, browser or skin list to the menu level last shown.
			currentPath = rootList.getTitle();
			showLevel(level);
		}
		if (command == installMenuCommand) {
			skinPath="/c/mobile/skins/";
			store = new FileStore(skinPath);
			String [] skinNames = null;
			// When the /c/ folder has size 0, the /a/ path is used instead.
			if (store.directorySize(true)==0){
				skinPath = "/a/mobile/skins/";
				store = new FileStore(skinPath);
			}
			skinNames=store.list();
			// Every skin folder row gets the folder icon. If it cannot be loaded, that icon stays
			// null.
			Image [] icons = new Image[skinNames.length];
			for (int i = 0; i < skinNames.length; i++) {
				try {
					icons[i] = Image.createImage("fbrowser/folder.png");
				} catch (IOException e) {
					menuImage = null;
				}
			}
			skinList = new List("Установка меню", Choice.IMPLICIT, skinNames, icons);
			skinList.addCommand(editorCommand);
			skinList.setSelectCommand(installCommand);
			skinList.setCommandListener(this);
			display.setCurrent(skinList);
		}
		if (command == installCommand) {
			// Builds the path from skinPath, the selected folder name and mma_ucp. Nothing changes
			// unless store.read() returns data, which is then written to the system menu path and
			// reloaded.
			store = new FileStore(skinPath + skinList.getString(skinList.getSelectedIndex())+"mma_ucp");
			byte [] tmpData;
			if ((tmpData = store.read()) != null){
				store = new FileStore("/a/mobile/system/mma_ucp");
				store.write(tmpData);
				currentPath = "/a/mobile/system/mma_ucp";
				readMma();
				level=1;
				showLevel(level);
			}
		}
		if (command == addItemSelectCommand) {
			try {
				menuImage = Image.createImage("menu/" +itemsList.getString(itemsList.getSelectedIndex())+ ".png");
			} catch (IOException e) {
				menuImage = null;
			}
			// level is the menu level that opened the catalogue. For new root or level-2 rows, the
			// child-list slot at index size() is created before the append, so it lines up with
			// the new row.
			switch (level){
				case 1:
					level2Lists[rootList.size()] = new List(itemsList.getString(itemsList.getSelectedIndex()), Choice.IMPLICIT);
					level2Lists[rootList.size()].addCommand(backCommand);
					addListCommands(level2Lists[rootList.size()]);
					rootList.append(itemsList.getString(itemsList.getSelectedIndex()), menuImage);
					break;
				case 2:
					level3Lists[selectedAt(1)][level2Lists[selectedAt(1)].size()] = new List(itemsList.getString(itemsList.getSelectedIndex()), Choice.IMPLICIT);
					level3Lists[selectedAt(1)][level2Lists[selectedAt(1)].size()].addCommand(backCommand);
					addListCommands(level3Lists[selectedAt(1)][level2Lists[selectedAt(1)].size()]);
					level2Lists[selectedAt(1)].append(itemsList.getString(itemsList.getSelectedIndex()), menuImage);
					break;
				case 3:
					level3Lists[selectedAt(1)][selectedAt(2)].append(itemsList.getString(itemsList.getSelectedIndex()), menuImage);
					break;
			}
			showLevel(level);
		}
		if (command == deleteCommand) {
			switch (level) {
				case 1:
					// When the row is not the last, the child slots after it are shifted down by
					// one. The shift starts from the selection the List reports after the delete.
					// For the last row no shift is needed.
					if (selectedAt(1)+1 != rootList.size()){
						rootList.delete(selectedAt(1));
						for (int q=selectedAt(1); q<=rootList.size()-1; q++){
							level2Lists[q]=level2Lists[q+1];
							for (int p=0;p<level2Lists[q+1].size();p++){
								level3Lists[q][p]=level3Lists[q+1][p];
							}
						}
					}else{
						rootList.delete(selectedAt(1));
					}
					break;
				case 2:
					if (selectedAt(2)+1 != level2Lists[selectedAt(1)].size()){
						level2Lists[selectedAt(1)].delete(selectedAt(2));
						for (int q=selectedAt(2); q<=level2Lists[selectedAt(1)].size()-1; q++){	
							level3Lists[selectedAt(1)][q]=level3Lists[selectedAt(1)][q+1];
						}
					}else{
						level2Lists[selectedAt(1)].delete(selectedAt(2));
					}
					break;
				case 3:
					level3Lists[selectedAt(1)][selectedAt(2)].delete(level3Lists[selectedAt(1)][selectedAt(2)].getSelectedIndex());
					break;
			}
		}
		if (command == cutCommand) {
			switch (level) {
				case 1:
					clipName = rootList.getString(selectedAt(1));
					clipImage = rootList.getImage(selectedAt(1));
					// The cut item's child lists are stashed in the clipboard slots before the
					// shifts below overwrite their old positions.
					level2Lists[15]=level2Lists[selectedAt(1)];
					for (int p=0; p<level2Lists[selectedAt(1)].size(); p++){
						savedChildren[p]=level3Lists[selectedAt(1)][p];
					}
					if (selectedAt(1)+1 != rootList.size()){
						rootList.delete(selectedAt(1));
						for (int q=selectedAt(1); q<=rootList.size()-1;q++){
							level2Lists[q]=level2Lists[q+1];
							for (int p=0; p<level2Lists[q+1].size(); p++){
								level3Lists[q][p]=level3Lists[q+1][p];
							}
						}
					}else{
						rootList.delete(selectedAt(1));
					}
					// Swaps cut for paste on this screen. A paste then swaps it back, so only one
					// clip is held at a time.
					addPasteCommands(rootList);
					break;
				case 2:
					clipName = level2Lists[selectedAt(1)].getString(selectedAt(2));
					clipImage = level2Lists[selectedAt(1)].getImage(selectedAt(2));
					level3Lists[15][15]=level3Lists[selectedAt(1)][selectedAt(2)];
					if (selectedAt(2)+1 != level2Lists[selectedAt(1)].size()){
						level2Lists[selectedAt(1)].delete(selectedAt(2));
						for (int q=selectedAt(2); q<=level2Lists[selectedAt(1)].size()-1; q++){	
							level3Lists[selectedAt(1)][q]=level3Lists[selectedAt(1)][q+1];
						}
					}else{
						level2Lists[selectedAt(1)].delete(selectedAt(2));
					}
					addPasteCommands(level2Lists[selectedAt(1)]);
					break;
				case 3:
					clipImage = level3Lists[selectedAt(1)][selectedAt(2)].getImage(selectedAt(3));
					clipName = level3Lists[selectedAt(1)][selectedAt(2)].getString(selectedAt(3));
					level3Lists[selectedAt(1)][selectedAt(2)].delete(selectedAt(3));
					addPasteCommands(level3Lists[selectedAt(1)][selectedAt(2)]);
					break;
			}
		}
		if (command == pasteCommand) {
			switch (level) {
				case 1:
					int pasteAt = selectedAt(1);
					rootList.insert(selectedAt(1), clipName, clipImage);
					// Whichever way the List moves its selection on insert, it is put one past the
					// inserted item. Child lists are shifted up one from the end to make room, and
					// the pasted item's own lists are placed at selectedAt(1)-1.
					rootList.setSelectedIndex(pasteAt+1, true);
					for (int q=rootList.size(); q>=selectedAt(1); q--){
						level2Lists[q]=level2Lists[q-1];
						for (int p=0; p<level2Lists[q-1].size(); p++){
							level3Lists[q][p]=level3Lists[q-1][p];
						}
					}
					level2Lists[selectedAt(1)-1]=level2Lists[15];
					for (int p=0; p<level2Lists[selectedAt(1)-1].size(); p++){
						level3Lists[selectedAt(1)-1][p]=savedChildren[p];
					}
					addCutCommands(rootList);
					break;
				case 2:
					// Same steps as level 1, using level3Lists[15][15] as the clipboard for the
					// cut item's child list.
					pasteAt = selectedAt(2);
					level2Lists[selectedAt(1)].insert(selectedAt(2), clipName, clipImage);
					level2Lists[selectedAt(1)].setSelectedIndex(pasteAt+1, true);
					for (int q=level2Lists[selectedAt(1)].size(); q>=selectedAt(2); q--){
						level3Lists[selectedAt(1)][q]=level3Lists[selectedAt(1)][q-1];
					}
					level3Lists[selectedAt(1)][selectedAt(2)-1]=level3Lists[15][15];
					addCutCommands(level2Lists[selectedAt(1)]);
					break;
				case 3:
					// Level-3 items have no child lists, so only the row is inserted.
					level3Lists[selectedAt(1)][selectedAt(2)].insert(selectedAt(3), clipName, clipImage);
					addCutCommands(level3Lists[selectedAt(1)][selectedAt(2)]);
					break;
			}
		}
		if (command == revertMenuCommand) {
			store = new FileStore(currentPath + ".bak");
			FileStore menuStore = new FileStore(currentPath);
			// Copies the backup back over the file and shows it only when both calls return true.
			if (store.exists() && menuStore.canWrite()) {
				store.copyTo(currentPath);
				readMma();
				level=1;
				showLevel(level);
			}
		}
		if (command == openUcpCommand) {
			// Opens the browser at the skins folder, falling back to the /a/ path like
			// installMenuCommand.
			currentPath = "/c/mobile/skins/";
			store = new FileStore(currentPath);
			if (store.directorySize(true)==0){
				currentPath = "/a/mobile/skins/";
			}
			showBrowser();
		}
		if (command == openCommand) {
			// Browser folder names end with "/". A folder is appended to the path and listed. A
			// file is appended, then loaded, backed up and shown from its root.
			boolean isFolder=browseList.getString(browseList.getSelectedIndex()).endsWith("/");
			if (isFolder) {
				currentPath=currentPath+browseList.getString(browseList.getSelectedIndex());
				System.out.println("OK: nameT = " + currentPath);
				showBrowser();
			} else {
				currentPath=currentPath+browseList.getString(browseList.getSelectedIndex());
				System.out.println("OK: nameT = " + currentPath);
				readMma();
				backupMma();
				level=1;
				showLevel(1);
			}
		}
		if (command == backLevelCommand) {
			// Counts the slashes in the path. Exactly two, as in "/c/", means a drive root, so
			// going back shows the drive list. Otherwise the path is cut after the slash before
			// the trailing one, so "/c/mobile/skins/" becomes "/c/mobile/".
			int slashes=0;
			for (int i=1; i<=currentPath.length(); i++){
				if(currentPath.substring(currentPath.length()-i,currentPath.length()-i+1).equals("/")){
					slashes=slashes+1;
				}
			}
			// The loop starts at i=2 to skip the trailing slash, so it finds the slash before it.
			if (slashes != 2) {
				for (int i=2; i<currentPath.length(); i++){
					if(currentPath.substring(currentPath.length()-i,currentPath.length()-i+1).equals("/")){
						currentPath=currentPath.substring(0, currentPath.length()-i+1);
						break;
					}
				}
			}else{
				currentPath="";
			}
			System.out.println("BACK: nameT = " + currentPath);
			showBrowser();
		}
	}

	/**
	 * An empty path lists the drive roots with the disk icon. Otherwise folders get the folder
	 * icon and files get none. The root view has no back command because there is nothing above
	 * it.
	 */
	public final void showBrowser() {
		FileStore store = new FileStore(currentPath);
		String name = currentPath;
		if (currentPath.equals("")) {
			name = "Root";
			browseNames = FileStore.listRoots();
			itemIcons = new Image[browseNames.length];
			for (int i = 0; i < browseNames.length; i++) {
				itemIcons[i] = diskIcon;
			}
		} else {
			browseNames = store.list();
			itemIcons = new Image[browseNames.length];
			for (int i = 0; i < browseNames.length; i++) {
				if (browseNames[i].endsWith("/")) {
					itemIcons[i] = folderIcon;
				}
			}
		}
		browseList = new List (name, Choice.IMPLICIT, browseNames, itemIcons);
		if (currentPath.equals("")){
			browseList.addCommand(editorCommand);
			browseList.addCommand(openCommand);
		} else {
			browseList.addCommand(backLevelCommand);
			browseList.addCommand(openCommand);
			browseList.addCommand(editorCommand);
		}
		browseList.setSelectCommand(openCommand);
		browseList.setCommandListener(this);
		display.setCurrent(browseList);
	}

	/**
	 * The commands shared by every menu list, with cut as the clipboard command of a list not
	 * holding a clip.
	 */
	public final void addListCommands(List menuList) {
		menuList.addCommand(cutCommand);
		menuList.addCommand(addItemCommand);
		menuList.addCommand(deleteCommand);
		menuList.addCommand(revertMenuCommand);
		menuList.addCommand(saveMenuCommand);
		menuList.addCommand(installMenuCommand);
		menuList.addCommand(openUcpCommand);
	}
	
	/**
	 * The shared commands are removed and added again after cut. The list then carries the same
	 * set as after addListCommands, and paste is gone.
	 */
	public final void addCutCommands(List menuList) {
		menuList.removeCommand(pasteCommand);
		menuList.removeCommand(addItemCommand);
		menuList.removeCommand(deleteCommand);
		menuList.removeCommand(revertMenuCommand);
		menuList.removeCommand(saveMenuCommand);
		menuList.removeCommand(installMenuCommand);
		menuList.removeCommand(openUcpCommand);
		menuList.addCommand(cutCommand);
		menuList.addCommand(addItemCommand);
		menuList.addCommand(deleteCommand);
		menuList.addCommand(revertMenuCommand);
		menuList.addCommand(saveMenuCommand);
		menuList.addCommand(installMenuCommand);
		menuList.addCommand(openUcpCommand);
	}
	
	/**
	 * The mirror of addCutCommands: paste takes the place of cut, and the shared commands are
	 * added back after it.
	 */
	public final void addPasteCommands(List menuList) {
		menuList.removeCommand(cutCommand);
		menuList.removeCommand(addItemCommand);
		menuList.removeCommand(deleteCommand);
		menuList.removeCommand(revertMenuCommand);
		menuList.removeCommand(saveMenuCommand);
		menuList.removeCommand(installMenuCommand);
		menuList.removeCommand(openUcpCommand);
		menuList.addCommand(pasteCommand);
		menuList.addCommand(addItemCommand);
		menuList.addCommand(deleteCommand);
		menuList.addCommand(revertMenuCommand);
		menuList.addCommand(saveMenuCommand);
		menuList.addCommand(installMenuCommand);
		menuList.addCommand(openUcpCommand);
	}
	
}
