/*
 * Asks CanvasWindowHandle for the native handle of a canvas that was never shown and checks that
 * the RuntimeException carries exactly the FAILED_TO_GET_DRAWING_SURFACE_INFO constant.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Canvas;

import org.junit.jupiter.api.Test;

// No native window handle can be had here; the code says so with its own message.
class CanvasWindowHandleTest {
	@Test
	void reportsThatNoHandleCanBeHad() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new CanvasWindowHandle().getHandleForCanvas(new Canvas()));
		assertSame(ErrorMessages.FAILED_TO_GET_DRAWING_SURFACE_INFO, e.getMessage());
	}
}
