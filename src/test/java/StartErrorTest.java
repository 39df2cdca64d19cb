/*
 * Checks the error dialog text when the word list file is missing and when none of its lines
 * yields a word.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

// 启动失败：程序在这些对话框关闭后退出，所以测试只读对话框，让它开着
class StartErrorTest {

    @Test
    void missingWordListShowsItsError() throws Exception {
        Gui.words((String[]) null);
        assertEquals("未找到 ordered-words.txt，请放在程序同一目录下。\n", Gui.text(Gui.open()));
    }

    @Test
    void wordListWithoutWordsShowsItsError() throws Exception {
        // Empty and blank lines give no word, and neither does a line with nothing before #.
        Gui.words("", "  ", "#只有释义");
        assertEquals("ordered-words.txt 为空或未读取到任何单词。\n", Gui.text(Gui.open()));
    }
}
