package welderio;

/**
 * The metadata a table column can be written to. ID is the column that names the image file.
 */
public enum Target {
    ID, TITLE, DESCRIPTION, KEYWORDS, RATING, FLAG, CREATOR, RIGHTS, PRICE
}
