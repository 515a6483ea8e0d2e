/*
 * Shared pixel sizes kept as mutable statics; each reads zero until assigned.
 */
package net.dorrilin.common;

/**
 * Pixel sizes that PLApplication reads from the dimension resources when the app starts.
 */
public class Constants {
	public static int one_line_row_height;
	public static int profile_picture_size;
	public static int card_image_height;
}
