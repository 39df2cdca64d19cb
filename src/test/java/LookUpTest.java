/*
 * Clicks each of the four lookup buttons in turn. After each click it checks that the address for
 * the current word appears as the next line of the file that records opened pages.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

// 查词：按钮经 Desktop.browse 打开网页（需 stubs/stand-ins 的浏览器替身）
class LookUpTest {

    @Test
    void eachButtonOpensItsPageForTheCurrentWord() throws Exception {
        Gui.words("ice cream#冰淇淋");
        Path opened = Paths.get("stand-in-browser.txt");
        DictationGUI gui = Gui.start(null);
        // The space in the word becomes + in each query.
        String[][] expected = {
                {"朗文查词", "https://www.ldoceonline.com/search/english/direct/?q=ice+cream"},
                {"有道查词", "https://youdao.com/result?word=ice+cream&lang=en"},
                {"必应查图", "https://www.bing.com/images/search?q=ice+cream"},
                {"余音单词官网", "https://www.echovocab.example/category/English"},
        };
        for (int i = 0; i < expected.length; i++) {
            // Address i must be the i-th line, so the clicks have to happen in array order.
            // Waiting on the line count keeps a slow write from being read early.
            int count = i + 1;
            Gui.click(gui, expected[i][0]);
            Gui.waitFor(() -> Files.exists(opened) && Files.readAllLines(opened).size() == count, expected[i][0]);
            List<String> lines = Files.readAllLines(opened);
            assertEquals(expected[i][1], lines.get(i));
        }
    }
}
