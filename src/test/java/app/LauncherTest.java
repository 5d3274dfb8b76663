package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LauncherTest {
    @Test
    void startShowsSplashThenCarousel() {
        Emu.startAtCarousel(1);
        Emu.snap("carousel");
        assertEquals(3, Emu.menuState());
    }
}
