/*
 * Runs one dictation session over thirty generated words, starting at word 1. It checks that a
 * blank answer only prompts, that a first wrong answer queues eight review copies and a repeated
 * wrong answer adds none, and that only Enter after the right answer moves on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

// 听写：检查答案，答错时安排复习，答对后 Enter 才进入下一词
class DictationTest {

    @Test
    void wrongAnswerSchedulesReviewsAndOnlyTheRightAnswerMovesOn() throws Exception {
        String[] lines = new String[30];
        // Each line has the form english#meaning, here word1#词1 through word30#词30.
        for (int i = 0; i < lines.length; i++) lines[i] = "word" + (i + 1) + "#词" + (i + 1);
        Gui.words(lines);
        DictationGUI gui = Gui.start("1");

        Gui.type(gui, "  ");
        assertEquals("请输入你的答案。", Gui.feedback(gui));

        Gui.type(gui, "word");
        assertEquals("Sorry，是：word1（词1），请更正。", Gui.feedback(gui));
        // The private queue is read by reflection. Index 0 holds the current word, so the scan
        // starts at 1 and counts only the copies.
        List<DictationGUI.Word> words = Gui.get(gui, "words");
        StringBuilder copies = new StringBuilder();
        for (int i = 1; i < words.size(); i++) {
            if (words.get(i).english.equals("word1")) copies.append(i).append(' ');
        }
        // 4、10、22 处插入；40 起超出队列（此时 33 个），依次追加到末尾
        assertEquals("4 10 22 33 34 35 36 37 ", copies.toString());
        assertEquals(38, words.size());

        Gui.type(gui, "word");
        assertEquals("Sorry again，是：word1（词1），请更正。", Gui.feedback(gui));
        assertEquals(38, words.size());
        assertEquals("本轮：1 / 30    全部：1 / 30", Gui.status(gui));

        Gui.type(gui, " WORD1 ");
        assertEquals("Perfect！ word1 —— 词1", Gui.feedback(gui));
        // A null text presses Enter on the unchanged field. The round total now counts the 8
        // copies, while the overall total still counts only the 30 words.
        Gui.type(gui, null);
        assertEquals("本轮：2 / 38    全部：2 / 30", Gui.status(gui));
    }
}
