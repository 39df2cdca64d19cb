/*
 * Checks how the start dialog counts words and offers the saved progress as its default. It also
 * checks how the chosen number maps to the round and overall positions in the status line, and
 * that bad input falls back to the default.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

// 启动：读词库、起始序号对话框、从选定的单词开始
class StartTest {

    @Test
    void startsAtTheChosenWordOfTheWholeList() throws Exception {
        // Empty and blank lines are skipped, while cherry without # still counts, so the list has
        // 5 words.
        Gui.words("apple#苹果", "", "banana#香蕉", "   ", "cherry", "date#枣", "egg#鸡蛋");
        Files.writeString(Gui.PROGRESS, "3");
        JOptionPane pane = Gui.open();
        String text = Gui.text(pane);
        assertTrue(text.contains("（1 ~ 5）"), text);
        assertTrue(text.contains("上次学习进度：第 3 个单词"), text);
        assertEquals("3", Gui.fieldText(pane));

        Gui.answer(pane, JOptionPane.OK_OPTION, "2");
        DictationGUI gui = Gui.frame();
        // Starting at word 2 of 5 puts words 2 to 5 in the round.
        assertEquals("本轮：1 / 4    全部：2 / 5", Gui.status(gui));
        Gui.pass(gui, "banana");
        Gui.pass(gui, "cherry");
        // After two passes the round reaches 3 of 4 and the overall position 4 of 5.
        assertEquals("本轮：3 / 4    全部：4 / 5", Gui.status(gui));
    }

    @Test
    void aStartThatIsNotANumberOrOutOfRangeStartsAtTheDefault() throws Exception {
        // Text, a number below 1 and a number above 5 all fall back to the saved 4, leaving words
        // 4 and 5 in the round.
        for (String start : new String[]{"abc", "0", "6"}) {
            // The files are rewritten on each pass because words deletes them first, and open
            // disposes the previous pass's window.
            Gui.words("apple#苹果", "banana#香蕉", "cherry#樱桃", "date#枣", "egg#鸡蛋");
            Files.writeString(Gui.PROGRESS, "4");
            assertEquals("本轮：1 / 2    全部：4 / 5", Gui.status(Gui.start(start)), start);
        }
    }
}
