/*
 * Checks DefaultImageRspHandler, built with a 40 by 40 threshold, on generated PNG images and on
 * bytes that are no image, switching the shared MediaSettings flag that also shrinks images within
 * the threshold.
 */
package cn.fenverel.phone.project.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.project.MediaSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class DefaultImageRspHandlerTest {
	/**
	 * Builds an all-black RGB PNG of the given size in memory; MediaManagerTest reuses it.
	 */
	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static byte[] handle(byte[] content) {
		// A new handler per call: a 100 by 30 image exceeds the 40 width, while 20 by 20 stays
		// within both limits.
		return (byte[]) new DefaultImageRspHandler(40, 40).processRspContent(RspState.Login, content);
	}

	@After
	public void restoreShrinkSetting() {
		// MediaSettings is a shared singleton, so the flag is put back to true after each test for
		// the others.
		MediaSettings.instance().setImgFootprintShrinkEvenIfDimensionNotExceedThreshold(true);
	}

	// the scaled image is written in a format whose name is a hidden string: no writer, no bytes
	@Test
	public void imageOverThresholdGoesThroughScalingAndComesBackEmpty() throws Exception {
		assertEquals(0, handle(png(100, 30)).length);
	}

	@Test
	public void smallImagePassesUnchangedUnlessShrinkSettingIsOn() throws Exception {
		byte[] small = png(20, 20);
		MediaSettings.instance().setImgFootprintShrinkEvenIfDimensionNotExceedThreshold(false);
		assertArrayEquals(small, handle(small));
		MediaSettings.instance().setImgFootprintShrinkEvenIfDimensionNotExceedThreshold(true);
		assertEquals(0, handle(small).length);
	}

	@Test
	public void bytesThatAreNoImageComeBackUnchanged() {
		byte[] text = "not an image".getBytes();
		assertArrayEquals(text, handle(text));
	}
}
