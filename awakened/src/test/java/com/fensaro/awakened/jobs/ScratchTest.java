package com.fensaro.awakened.jobs;
import org.junit.jupiter.api.Test;
class ScratchTest {
    @Test void explore() throws Exception {
        for (String l : System.getProperty("script", "").split("\\|")) {
            try { System.err.println(Game.type(l)); } catch (Throwable t) { System.err.println("!!! " + t.getMessage()); }
        }
    }
}
