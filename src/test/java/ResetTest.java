/*
 * Starts at saved word 3 and answers wrong to add review copies, then confirms 重置进度. It checks
 * that the progress file is gone and that the whole list restarts from word 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

// 重置进度：确认后删除进度文件，从整个词库的第 1 个单词重新开始
class ResetTest {

    @Test
    void confirmedResetDeletesProgressAndRestartsAtTheFirstWord() throws Exception {
        Gui.words("apple#苹果", "banana#香蕉", "cherry#樱桃", "date#枣", "egg#鸡蛋");
        Files.writeString(Gui.PROGRESS, "3");
        DictationGUI gui = Gui.start(null);
        Gui.type(gui, "cherries"); // 答错，队列里多了复习副本

        Gui.click(gui, "重置进度");
        JOptionPane confirm = Gui.pane();
        assertTrue(Gui.text(confirm).contains("确定要重置到第一次使用的状态吗？"));
        Gui.answer(confirm, JOptionPane.YES_OPTION, null);

        // Waits for a dialog other than the confirmation, which is the result dialog.
        JOptionPane done = Gui.pane(confirm);
        assertEquals("重置完成，已从第 1 个单词重新开始。\n", Gui.text(done));
        assertFalse(Files.exists(Gui.PROGRESS));
        Gui.answer(done, JOptionPane.OK_OPTION, null);
        // A round total of 5, not more, shows that the review copies were dropped and that the
        // round covers all five words.
        assertEquals("本轮：1 / 5    全部：1 / 5", Gui.status(gui));
    }
}
