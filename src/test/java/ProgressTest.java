/*
 * Answers two of five words, closes the window through the program's own listener and checks the
 * saved progress. It then restarts and checks that the start dialog offers that word and starts
 * from it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

// 进度：关窗时保存下一个单词的全局序号，下次启动作为默认值
class ProgressTest {

    @Test
    void closingSavesTheNextWordAndTheNextStartOffersIt() throws Exception {
        Gui.words("apple#苹果", "banana#香蕉", "cherry#樱桃", "date#枣", "egg#鸡蛋");
        DictationGUI gui = Gui.start(null);
        Gui.pass(gui, "apple");
        Gui.pass(gui, "banana");
        Gui.type(gui, "cherry"); // 答对但还没按 Enter 进入下一词，不算完成

        // 窗口是 EXIT_ON_CLOSE，直接调用程序自己的 WindowListener，不让测试 JVM 退出
        Gui.edt(() -> {
            for (WindowListener l : gui.getWindowListeners()) {
                // Only listeners declared inside DictationGUI are called, which leaves Swing's own
                // window listeners alone.
                if (l.getClass().getEnclosingClass() == DictationGUI.class) {
                    l.windowClosing(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING));
                }
            }
            return null;
        });
        // Two finished words counted from word 1 make word 3 the next one.
        assertEquals("3", Files.readString(Gui.PROGRESS));

        JOptionPane pane = Gui.open();
        assertTrue(Gui.text(pane).contains("上次学习进度：第 3 个单词"));
        Gui.answer(pane, JOptionPane.OK_OPTION, null);
        // Starting at word 3 of 5 leaves words 3 to 5 in the round.
        assertEquals("本轮：1 / 3    全部：3 / 5", Gui.status(Gui.frame()));
    }
}
