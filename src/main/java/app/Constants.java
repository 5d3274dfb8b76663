/*
 * Shared constants implemented by the other classes: a record store name and size, a splash delay,
 * softkey codes and box sizes, screen-state codes, colours, image-table indices and text
 * identifiers. Code compares these values directly, so the members of each group must stay
 * distinct.
 */
package app;

public interface Constants
{
	/**
	 * Opening a record store under a different name gives a separate store, so renaming this
	 * leaves data saved under the old name unread.
	 */
	static final String RECORD_STORE_NAME = "Rubiks_Selection_V1";
	static final int RECORD_STORE_SIZE = 1024;

	static final int SPLASH_DELAY = 3000;

	static final int SOFTKEY_LEFT = 21;
	static final int SOFTKEY_RIGHT = 22;

	/**
	 * ST_EXIT, ST_LAUNCH_GAME and ST_EMPTY sit at 100, 200 and 300, apart from the 0 to 6 run, so
	 * new screens added after 6 do not collide with them.
	 */
	static final int ST_LOAD = 0;
	static final int ST_SPLASH = 1;
	static final int ST_LANGUAGE_SELECT = 2;
	static final int ST_MENU = 3;
	static final int ST_MORE_GAMES = 4;
	static final int ST_ABOUT = 5;
	static final int ST_EXITQ = 6;
	static final int ST_EXIT = 100;
	static final int ST_LAUNCH_GAME = 200;
	static final int ST_EMPTY = 300;

	static final int COL_WHITE = 0xFFFFFF;
	static final int COL_BLACK = 0x000000;

	static final int SOFTKEY_BOX_W = 30;
	static final int SOFTKEY_BOX_H = 12;
	static final int TEXT_OFFSET_X = 8;
	static final int TEXT_OFFSET_Y = 8;

	/**
	 * Image indices run from 0 to 33 without gaps. The orange and red box groups each hold four
	 * corners, four edges and a fill.
	 */
	static final int IMAGE_LOGO = 0;
	static final int IMAGE_RUBIKS_LOGO = 1;
	static final int IMAGE_BLOXX_NUMB = 2;
	static final int IMAGE_SCREEN_BLOXX = 3;
	static final int IMAGE_SCREEN_NUMB = 4;

	static final int IMAGE_ORANGE_BOX_LT = 5;
	static final int IMAGE_ORANGE_BOX_RT = 6;
	static final int IMAGE_ORANGE_BOX_LB = 7;
	static final int IMAGE_ORANGE_BOX_RB = 8;

	static final int IMAGE_ORANGE_BOX_LM = 9;
	static final int IMAGE_ORANGE_BOX_RM = 10;
	static final int IMAGE_ORANGE_BOX_DM = 11;
	static final int IMAGE_ORANGE_BOX_UM = 12;
	static final int IMAGE_ORANGE_BOX_FILL = 13;

	static final int IMAGE_RED_BOX_LT = 14;
	static final int IMAGE_RED_BOX_RT = 15;
	static final int IMAGE_RED_BOX_LB = 16;
	static final int IMAGE_RED_BOX_RB = 17;

	static final int IMAGE_RED_BOX_LM = 18;
	static final int IMAGE_RED_BOX_RM = 19;
	static final int IMAGE_RED_BOX_DM = 20;
	static final int IMAGE_RED_BOX_UM = 21;
	static final int IMAGE_RED_BOX_FILL = 22;

	static final int IMAGE_UP_ARROW_ACTIVATE = 23;
	static final int IMAGE_UP_ARROW_DEACTIVATE = 24;
	static final int IMAGE_DOWN_ARROW_ACTIVATE = 25;
	static final int IMAGE_DOWN_ARROW_DEACTIVATE = 26;
	static final int IMAGE_LEFT_ARROW = 27;
	static final int IMAGE_RIGHT_ARROW = 28;
	static final int IMAGE_DOWN_BACKGROUND = 29;
	static final int IMAGE_UP_BACKGROUND = 30;
	static final int IMAGE_SOFTKEY_OK = 31;
	static final int IMAGE_SOFTKEY_EXIT = 32;
	static final int IMAGE_SOFTKEY_BACK = 33;

	/**
	 * One past the highest image index, so an array of this size holds every IMAGE_ entry; a new
	 * image needs the next index and this raised by one.
	 */
	static final int MAX_IMAGE = 34;

	static final int TEXT_MENU_ABOUT = 0;
	static final int TEXT_MENU_MORE_GAMES = 1;

	static final int TEXT_NAME_BLOXX = 65535;
	static final int TEXT_NAME_NUMB = 65536;

	static final int SOFTKEY_OK = 131070;
	static final int SOFTKEY_BACK = 131071;
	static final int SOFTKEY_EXIT = 131072;

	static final int TEXT_MSG_ABOUT = 196605;
	static final int TEXT_MSG_EXIT = 196606;
}
