/*
 * Builds a TtsEngine while os.name reads as Windows, then checks the text that reaches the speech
 * command.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

// 语音：Windows 下 TtsEngine 经 PowerShell 朗读（需 stubs/stand-ins 的 powershell.exe 替身）
class SpeechTest {

    @Test
    void speaksTheWordWithItsQuotesThroughPowerShell() throws Exception {
        Gui.words((String[]) null);
        Path spoken = Paths.get("stand-in-speech.txt");
        String os = System.getProperty("os.name");
        DictationGUI.TtsEngine tts;
        try {
            // os.name is changed only around the constructor and restored in finally. The platform
            // choice is therefore made at construction, and later tests see the real value.
            System.setProperty("os.name", "Windows 10");
            tts = new DictationGUI.TtsEngine();
        } finally {
            System.setProperty("os.name", os);
        }
        tts.speak(" rock'n’roll \"live\" ");
        Gui.waitFor(() -> Files.exists(spoken) && !Files.readString(spoken).isEmpty(), "语音替身收到文字");
        // Surrounding spaces are trimmed, the curly apostrophe becomes a straight one and double
        // quotes are dropped, leaving one line.
        assertEquals("rock'n'roll live\n", Files.readString(spoken));
    }
}
