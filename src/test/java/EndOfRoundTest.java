/*
 * Plays a two-word round from word 2 with one wrong answer, then reads the summary dialog and the
 * saved progress file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// 本轮结束：总结对话框（之后程序退出，所以只读它，让它开着）并保存进度
class EndOfRoundTest {

    @Test
    void summaryCountsReviewCopiesAndProgressIsSaved() throws Exception {
        Gui.words("apple#苹果", "banana#香蕉", "cherry#樱桃");
        DictationGUI gui = Gui.start("2");
        Gui.type(gui, "bananas");
        Gui.pass(gui, "banana");
        Gui.pass(gui, "cherry");
        // The queue of two is shorter than every insertion point, so all eight copies follow
        // cherry. That gives 10 questions, 9 of them right at once.
        for (int i = 0; i < 8; i++) Gui.pass(gui, "banana");

        assertEquals("听写结束！\n本轮总题数：10\n第一次就答对的题数：9\n正确率：90.00%\n",
                Gui.text(Gui.pane()));
        // Start word 2 plus the round's two words makes 4 the next word.
        assertEquals("4", Files.readString(Gui.PROGRESS));
    }
}
