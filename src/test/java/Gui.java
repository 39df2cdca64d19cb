/*
 * Launches the real application through its main method and works its window and dialogs from the
 * test thread. Reads run on the event thread through edt, which waits for the result. Actions that
 * may open a modal dialog go through later, and waitFor polls until a window or dialog appears.
 * Each test first calls words to reset the working files, then open or start, which disposes the
 * previous main window.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 测试辅助：像用户一样操作 DictationGUI.main 建出的真实窗口和对话框。
 * 工作目录是 surefire 的 target/test-work，词库由测试自己写。
 */
final class Gui {
    static final Path WORDS = Paths.get("ordered-words.txt");
    static final Path PROGRESS = Paths.get("dictation_progress.txt");

    private Gui() {
    }

    // 清掉上一个测试留下的文件，写入本测试的词库（lines 为 null 时不写）
    static void words(String... lines) throws IOException {
        // Walking in reverse order deletes files before the directories that hold them, so the
        // audio folder can be removed.
        for (Path p : new Path[]{WORDS, PROGRESS, Paths.get("audio"), Paths.get("stand-in-sound.wav"),
                Paths.get("stand-in-speech.txt"), Paths.get("stand-in-browser.txt")}) {
            if (Files.exists(p)) {
                try (Stream<Path> s = Files.walk(p)) {
                    for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(q);
                    }
                }
            }
        }
        if (lines != null) {
            Files.write(WORDS, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
    }

    // 关掉上一个测试的窗口，启动程序，返回它弹出的第一个对话框
    static JOptionPane open() throws Exception {
        // The dialog already showing before launch is remembered, so pane(old) waits for the newly
        // opened one and not one left open earlier.
        JOptionPane old = edt(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof DictationGUI) f.dispose();
            }
            return newestPane();
        });
        DictationGUI.main(new String[0]);
        return pane(old);
    }

    // 启动程序，在起始序号对话框里填 startText（null 表示不改默认值）并确定，返回主窗口
    static DictationGUI start(String startText) throws Exception {
        answer(open(), JOptionPane.OK_OPTION, startText);
        return frame();
    }

    static DictationGUI frame() throws Exception {
        AtomicReference<DictationGUI> found = new AtomicReference<>();
        // Polls every 50 ms for up to 15 s until a showing DictationGUI frame exists. If several
        // show, the last one in Frame.getFrames order is returned.
        waitFor(() -> edt(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof DictationGUI && f.isShowing()) found.set((DictationGUI) f);
            }
            return found.get() != null;
        }), "主窗口");
        return found.get();
    }

    static JOptionPane pane() throws Exception {
        return pane(null);
    }

    // 等到最新弹出的对话框不再是 old（前面的测试留着没关的对话框）
    static JOptionPane pane(JOptionPane old) throws Exception {
        AtomicReference<JOptionPane> found = new AtomicReference<>();
        waitFor(() -> edt(() -> {
            found.set(newestPane());
            return found.get() != null && found.get() != old;
        }), "对话框");
        return found.get();
    }

    private static JOptionPane newestPane() {
        JOptionPane newest = null;
        // The last showing dialog in Window.getWindows order counts as newest, and only the first
        // JOptionPane inside it is taken. The result is null when no such dialog shows.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                List<JOptionPane> panes = find(w, JOptionPane.class);
                if (!panes.isEmpty()) newest = panes.get(0);
            }
        }
        return newest;
    }

    // 对话框里所有文字，一行一个标签
    static String text(JOptionPane pane) throws Exception {
        return edt(() -> {
            StringBuilder sb = new StringBuilder();
            // Labels come in depth-first component order. Labels with null text are skipped, and
            // each kept one ends with a newline.
            for (JLabel l : find(pane, JLabel.class)) {
                if (l.getText() != null) sb.append(l.getText()).append('\n');
            }
            return sb.toString();
        });
    }

    static String fieldText(JOptionPane pane) throws Exception {
        // Throws if the pane holds no text field.
        return edt(() -> find(pane, JTextField.class).get(0).getText());
    }

    // 像点按钮一样回答对话框：先填输入框，再设定选择的值
    static void answer(JOptionPane pane, Object value, String fieldText) throws Exception {
        later(() -> {
            // The field is filled before setValue, because setting the value ends the dialog just
            // as a button click would.
            if (fieldText != null) find(pane, JTextField.class).get(0).setText(fieldText);
            pane.setValue(value);
        });
    }

    // 在答案框里输入文字并按 Enter
    static void type(DictationGUI gui, String text) throws Exception {
        JTextField field = get(gui, "answerField");
        later(() -> {
            if (text != null) field.setText(text);
            // The KEY_PRESSED event is dispatched straight to the field on the event thread, so
            // its key listeners react as to a real Enter without needing focus.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    // 答对当前单词并进入下一个
    static void pass(DictationGUI gui, String word) throws Exception {
        type(gui, word);
        type(gui, null);
    }

    static void click(DictationGUI gui, String buttonText) throws Exception {
        // button throws NoSuchElementException when no button has exactly that text. Otherwise the
        // first match in component order is clicked.
        later(button(gui, buttonText)::doClick);
    }

    static AbstractButton button(DictationGUI gui, String buttonText) throws Exception {
        return edt(() -> find(gui, AbstractButton.class).stream()
                .filter(b -> buttonText.equals(b.getText())).findFirst().orElseThrow());
    }

    static String status(DictationGUI gui) throws Exception {
        JLabel l = get(gui, "statusLabel");
        return edt(l::getText);
    }

    static String feedback(DictationGUI gui) throws Exception {
        JLabel l = get(gui, "feedbackLabel");
        return edt(l::getText);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(DictationGUI gui, String name) throws Exception {
        // Reads a private field of DictationGUI by name. Because the cast is unchecked, a wrong
        // type only fails at the caller, with ClassCastException.
        Field f = DictationGUI.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(gui);
    }

    static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        // A 15 s deadline is checked between 50 ms sleeps, and the condition runs on the calling
        // thread.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("等待超时：" + what);
            Thread.sleep(50);
        }
    }

    // 在事件线程上执行并等它结束；模态对话框打开时也能执行（对话框的事件循环会处理它）
    static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Any Exception from the task, checked or not, is stored and rethrown unwrapped on
                // the calling thread. Only Errors reach invokeAndWait, which wraps them.
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    // 交给事件线程执行；它可能打开模态对话框，所以只等到它结束或对话框出现
    static void later(Runnable action) throws Exception {
        SwingUtilities.invokeLater(action);
        // The empty task is queued behind the action. It therefore completes once the action
        // returns, or once a modal dialog's own event loop drains the queue.
        SwingUtilities.invokeAndWait(() -> { });
    }

    static <T> List<T> find(Component c, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Depth first, parent before children, and c itself is included if it matches.
        if (type.isInstance(c)) out.add(type.cast(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) out.addAll(find(child, type));
        }
        return out;
    }
}
