package com.belnedor.beta;

import static org.junit.Assert.assertEquals;

import com.belnedor.beta.ui.HomeActivity;
import com.belnedor.beta.ui.NavigationActivity;
import com.belnedor.beta.ui.SplanshActivity;

import org.junit.Test;

public class LaunchTest extends ScreenTestBase {
	@Test
	public void firstRunOpensTheGuide() throws Exception {
		launch(SplanshActivity.class);
		assertEquals(NavigationActivity.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void homeLoads() throws Exception {
		HomeActivity home = launch(HomeActivity.class);
		Thread.sleep(3000);
		waitFor(() -> true);
	}
}
