/*
 * Runs a full-screen Swing dictation drill. It reads words from ordered-words.txt, drops the words
 * before a chosen global position, plays each word's pronunciation and checks what the user types.
 * The constructor runs in a fixed order: load words, read saved progress, ask for a start index,
 * trim the session list, build the UI, then show the first word. After that, Enter key presses
 * call submitAnswer or goToNextWord, which move currentIndex through the shared words list; a
 * first wrong answer inserts eight copies of the word further down. Audio is loaded from
 * audio/<first letter>/<word>.wma on a background thread, with Windows speech through PowerShell
 * as the fallback, and the audioRequest counter lets stopCurrentAudio cancel loads still in
 * flight.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * 单词听写软件（可视化版）
 *
 * - 音频文件放在程序同级目录下的 audio 子目录；
 * - 音频加载失败时，使用 TTS 朗读当前单词；
 * - 答错的单词会在本轮队列后面额外插入 8 次复习；
 * - 单词总数 & 序号统一从 ordered-words.txt 中推算。
 */
public class DictationGUI extends JFrame {

    // 单个单词信息
    static class Word {
        /**
         * Trimmed original spelling, used for the case-insensitive answer check, for feedback text
         * and for the lookup URLs.
         */
        String english;   // 原始英文形式
        /**
         * Locale.ROOT lowercasing keeps the key independent of the user's locale (Turkish dotted
         * i, for example); this key is used for wordIndexMap, audio file names and TTS.
         */
        String lower;     // 用于比较/TTS 的小写形式
        String chinese;

        Word(String eng, String chi) {
            // eng must not be null, because trim() would throw; loadWords only builds a Word from
            // a non-empty English part.
            this.english = eng.trim();
            this.lower = this.english.toLowerCase(Locale.ROOT);
            // A missing meaning becomes "" so feedback such as "apple —— " never prints the text
            // null.
            this.chinese = (chi == null ? "" : chi.trim());
        }
    }

    // 简单 TTS 封装，仅在 Windows 下启用
    static class TtsEngine {
        /**
         * Fixed once from os.name: any name containing "win", ignoring case, enables speech.
         */
        private final boolean windows;

        public TtsEngine() {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            this.windows = os.contains("win");
        }

        /**
         * Reports only the OS check, not whether PowerShell can actually run; a failed launch
         * shows up only as the stderr line printed by the speaking thread.
         */
        public boolean isAvailable() {
            return windows;
        }

        // 朗读单词
        public void speak(String text) {
            if (!windows) {
                return;
            }
            if (text == null || text.trim().isEmpty()) {
                return;
            }
            String speakText = text.trim();

            // 移除双引号，防止破坏 PowerShell 命令
            speakText = speakText.replace("\"", "");

            // 转义单引号（PowerShell 也把弯引号当作单引号）：替换为 ''
            String escaped = speakText.replaceAll("['\u2018\u2019\u201A\u201B]", "''");

            // 音量设置为最大 (范围 0-100)
            String psCommand = "Add-Type -AssemblyName System.Speech; "
                    + "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; "
                    + "$s.Rate = 0; "
                    + "$s.Volume = 100; "
                    + "$s.Speak('" + escaped + "');";

            // The whole script is one argument after -Command, so it is handed to PowerShell
            // directly and not re-parsed by a command shell.
            ProcessBuilder pb = new ProcessBuilder(
                    "powershell.exe",
                    "-Command", psCommand
            );
            // Merging stderr into stdout lets the single reader below drain both streams, so the
            // child cannot block on a full error pipe.
            pb.redirectErrorStream(true);

            // 在后台线程中执行，避免阻塞 UI
            new Thread(() -> {
                try {
                    // Each speak call starts its own process on its own thread and returns at
                    // once; stopCurrentAudio does not reach these processes.
                    Process p = pb.start();
                    // 消耗掉 PowerShell 的输出 / 报错流，避免进程挂死
                    try (BufferedReader br =
                                 new BufferedReader(
                                         new InputStreamReader(
                                                 p.getInputStream(),
                                                 StandardCharsets.UTF_8))) {
                        while (br.readLine() != null) {
                            // 此处仅消耗流，不处理错误
                        }
                    }
                    // Runs after the output has been fully read; the exit code is not checked.
                    p.waitFor();
                } catch (Exception e) {
                    // PowerShell 调用失败
                    System.err.println("TTS 调用失败: " + e.getMessage());
                }
            }, "EchoVocab-TTS-Thread").start();
        }

        /**
         * Each PowerShell process ends on its own after speaking, so there is nothing to release,
         * but callers still invoke this on close and at session end.
         */
        public void shutdown() {
            // 无需显式关闭外部进程，这里留空
        }
    }

    /**
     * After loadWords this holds the whole file in order; buildSessionWordsFromStart then removes
     * the leading part and scheduleExtraReviews inserts repeats, so it becomes the live session
     * queue, and the same Word object can sit at several positions.
     */
    private final List<Word> words = new ArrayList<>();
    // 单词（小写）→ 在 ordered-words.txt 中的全局序号（从 1 开始）
    private final Map<String, Integer> wordIndexMap = new HashMap<>();
    // 全局总单词数（从 ordered-words.txt 统计）
    private int totalWordCount = 0;
    // 学习进度（在全局范围内，下次从第几个单词继续）
    private int lastProgressIndex = 1;

    /**
     * Position in words; reaching words.size() ends the session in goToNextWord.
     */
    private int currentIndex = 0;        // 当前单词索引（本轮范围内）
    /**
     * Incremented only when an entry is answered right before any miss on it; review copies count
     * as their own entries.
     */
    private int correctCount = 0;        // 第一次就写对的数量（本轮统计）

    // UI 组件
    private JLabel statusLabel;          // 顶部状态信息
    private JLabel feedbackLabel;        // 反馈信息
    private JTextField answerField;      // 输入框
    private JButton playButton;
    private JButton brandButton;
    private JButton onlineDictButton;
    private JButton youdaoButton;
    private JButton imageButton;         // 必应查图
    private JButton resetButton;         // 重置进度

    // 音频目录（存放所有 .wma 音频文件）
    private static final Path AUDIO_DIR = Paths.get("audio");

    // === 音频控制相关字段 ===
    private Clip currentClip = null;        // 当前播放的音频实例
    /**
     * The only callers pass times 1, so this starts at 0; the clip listener decrements it each
     * time it replays lastAudioFile.
     */
    private int remainingRepeats = 0;       // 剩余重复播放次数
    private Path lastAudioFile = null;      // 最近一次播放的音频文件
    private int audioRequest = 0;           // 每次停止播放加一，加载中的旧线程据此放弃播放

    // === TTS 引擎实例 ===
    private final TtsEngine ttsEngine;

    // 学习进度记录文件
    private static final Path PROGRESS_FILE = Paths.get("dictation_progress.txt");

    // 自动进入下一词的定时器
    private Timer autoNextTimer = null;

    // true 表示当前这个单词已写错，已在后面队列中插入复习副本，需要更正后才能进入下一题
    private boolean mustCorrectCurrent = false;

    // 当前单词是否已经答对，等待按 Enter 跳到下一题
    private boolean readyToGoNext = false;

    // 构造函数：加载单词 + 确定起始序号 + 构造 UI
    public DictationGUI() {
        // 初始化 TTS 引擎（在 Windows 下可用）
        this.ttsEngine = new TtsEngine();

        // loadWords has already shown its own error dialog before returning false, so exiting here
        // needs no further message.
        if (!loadWords()) {
            // 没有词库，直接退出
            System.exit(0);
        }

        // Out-of-range saved values fall back to 1; for example, with 500 words a saved 501
        // (everything finished) starts again at word 1.
        lastProgressIndex = loadLastProgress(totalWordCount);
        int startIndex = askUserStartIndex(totalWordCount, lastProgressIndex);
        // askUserStartIndex already returns a value in range; this repeats the bound before the
        // list is trimmed.
        if (startIndex < 1 || startIndex > totalWordCount) {
            startIndex = 1;
        }
        buildSessionWordsFromStart(startIndex);
        // Recorded now so that closing the window before finishing any word saves the chosen start
        // rather than the older file value.
        lastProgressIndex = startIndex; // 本次开始位置也记为有效进度

        if (words.isEmpty()) {
            JOptionPane.showMessageDialog(null,
                    "从第 " + startIndex + " 个单词开始，后面已经没有单词可练习了。",
                    "没有单词", JOptionPane.INFORMATION_MESSAGE);
            System.exit(0);
        }

        // Must come before updateWordInfo, which writes to the labels and text field that initUI
        // creates.
        initUI();

        // 关闭窗口时停止音频 + 释放 TTS 资源 + 保存进度
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Window listeners run before EXIT_ON_CLOSE ends the JVM, so this is the last
                // point where audio can be stopped and progress written on a normal close.
                stopCurrentAudio();
                if (ttsEngine != null) {
                    ttsEngine.shutdown();
                }
                // 程序正常关闭也保存一次本次 session 的结束位置（无论最后是否已正确）
                saveLastProgress();
            }
        });

        // Shows the first session word and starts its audio.
        updateWordInfo();
    }

    // 读取 ordered-words.txt，并统计总数和序号映射
    private boolean loadWords() {
        // A relative path, so it resolves against the working directory the program was started
        // from.
        File file = new File("ordered-words.txt");
        if (!file.exists()) {
            JOptionPane.showMessageDialog(null,
                    "未找到 ordered-words.txt，请放在程序同一目录下。",
                    "错误", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Cleared because onResetClicked calls this method a second time on the same instance.
        wordIndexMap.clear();
        List<Word> allWords = new ArrayList<>();

        try (Scanner scanner = new Scanner(file, StandardCharsets.UTF_8)) {
            int lineNo = 0;
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();
                if (line.isEmpty()) continue;

                String eng = line;
                String chi = "";

                // Line format is english#meaning, split at the first '#': "apple # 苹果" gives
                // "apple" and "苹果", "apple#" leaves the meaning empty, and "#note" has an empty
                // English part and is skipped.
                int sharpIndex = line.indexOf('#');
                if (sharpIndex != -1) {
                    eng = line.substring(0, sharpIndex).trim();
                    if (sharpIndex + 1 < line.length()) {
                        chi = line.substring(sharpIndex + 1).trim();
                    }
                }

                if (!eng.isEmpty()) {
                    // lineNo counts words, not file lines: blank lines and lines with an empty
                    // English part do not advance it.
                    lineNo++; // 行号从 1 开始，即“第 N 个单词”
                    Word w = new Word(eng, chi);
                    allWords.add(w);
                    // 记录该单词首次出现的序号
                    if (!wordIndexMap.containsKey(w.lower)) {
                        // A spelling that appears twice keeps its earliest number, so the later
                        // duplicate reports and saves the first one's index.
                        wordIndexMap.put(w.lower, lineNo);
                    }
                }
            }
            // Equal to allWords.size(), which keeps global indexes and words positions aligned for
            // buildSessionWordsFromStart.
            totalWordCount = lineNo;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                    "读取 ordered-words.txt 时发生错误：\n" + e.getMessage(),
                    "错误", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Reached when the file exists but holds only blank lines or lines starting with '#'.
        if (totalWordCount == 0) {
            JOptionPane.showMessageDialog(null,
                    "ordered-words.txt 为空或未读取到任何单词。",
                    "错误", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // words is replaced only after the whole file has parsed without error.
        words.clear();
        words.addAll(allWords);
        return true;
    }

    // 根据起始序号，从全局 words 中裁剪本轮要练习的范围
    private void buildSessionWordsFromStart(int startIndex) {
        // Expects words to still be in file order with no review copies. Example: startIndex 50
        // clears indexes 0 to 48, so the 50th word lands at index 0; a start of 1 or one past the
        // list leaves it whole.
        if (startIndex > 1 && startIndex <= words.size()) {
            words.subList(0, startIndex - 1).clear();
        }
        currentIndex = 0;
        correctCount = 0;
    }

    // 读取上次学习进度（保存的是“下一次应该从第几个单词继续”）
    private int loadLastProgress(int max) {
        // A missing file, an empty file, a non-numeric first line or an out-of-range number all
        // resolve to 1.
        if (!Files.isRegularFile(PROGRESS_FILE)) {
            return 1;
        }
        try {
            List<String> lines = Files.readAllLines(PROGRESS_FILE, StandardCharsets.UTF_8);
            if (lines.isEmpty()) return 1;
            String s = lines.get(0).trim();
            int val = Integer.parseInt(s);
            if (val < 1 || val > max) return 1;
            return val;
        } catch (Exception e) {
            return 1;
        }
    }

    // 保存当前学习进度：记录“下一次应该从哪个单词继续”
    private void saveLastProgress() {
        try {
            int val = lastProgressIndex;
            // Clamped to 1..totalWordCount+1, where totalWordCount+1 means every word has been
            // passed; loadLastProgress turns that value back into 1 on the next start.
            if (val < 1) val = 1;
            if (val > totalWordCount + 1) val = totalWordCount + 1;
            // Files.write with no options creates the file or truncates the existing one, so only
            // the latest number remains.
            Files.write(PROGRESS_FILE, String.valueOf(val).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // 失败不影响主流程，忽略即可
        }
    }

    // 启动时询问用户起始序号
    private int askUserStartIndex(int max, int defaultIndex) {
        // Clamped so the prompt and the prefilled field always show a valid index.
        if (defaultIndex < 1 || defaultIndex > max) {
            defaultIndex = 1;
        }

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(20, 30, 20, 30));

        Font labelFont = new Font("Microsoft YaHei", Font.PLAIN, 24);
        Font fieldFont = new Font("Microsoft YaHei", Font.BOLD, 28);

        JLabel label1 = new JLabel("请输入起始单词序号（1 ~ " + max + "）开始本轮听写记单词：");
        label1.setFont(labelFont);

        JLabel label2 = new JLabel("序号越小，单词越常用；序号越大，单词越生僻。"
                + "输入数字50，表示从第50个单词开始练习。");
        label2.setFont(labelFont);

        JLabel label3 = new JLabel("上次学习进度：第 " + defaultIndex
                + " 个单词。直接点击“确定”则意味着接上一次的进度继续听写。");
        label3.setFont(labelFont);

        JLabel label4 = new JLabel("软件名称：余音单词 Echo Vocabulary。"
                + "软件特点：语音先入，真人发音，听写训练，智能复习，自动记录进度。");
        label4.setFont(labelFont);

        JLabel label5 = new JLabel("软件作者是示例教育机构创办人，"
                + "示例学校张明老师。");
        label5.setFont(labelFont);

        JTextField field = new JTextField(String.valueOf(defaultIndex), 10);
        field.setFont(fieldFont);
        field.setMaximumSize(new Dimension(300, 50));

        panel.add(label1);
        panel.add(label2);
        panel.add(label3);
        panel.add(label4);
        panel.add(label5);
        panel.add(new JLabel(" "));
        panel.add(field);

        int result = JOptionPane.showConfirmDialog(
                null,
                panel,
                "选择起始序号",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );

        // Cancel or closing the dialog keeps the default start instead of aborting the program.
        if (result != JOptionPane.OK_OPTION) {
            return defaultIndex;
        }
        String input = field.getText().trim();
        if (input.isEmpty()) {
            return defaultIndex;
        }
        // Non-numbers and values outside 1..max silently fall back to the default without asking
        // again.
        try {
            int n = Integer.parseInt(input);
            if (n < 1 || n > max) {
                return defaultIndex;
            }
            return n;
        } catch (Exception e) {
            return defaultIndex;
        }
    }

    // ===== 音波面板 =====
    class WavePanel extends JPanel {
        WavePanel() {
            setOpaque(false);
            // Zero preferred width lets the BorderLayout stretch the panel across the window, with
            // a fixed 110-pixel height.
            setPreferredSize(new Dimension(0, 110));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // Works on a copy so the antialiasing hint does not leak into later painting; the copy
            // is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int w = getWidth();
            int h = getHeight();

            g2.setColor(new Color(40, 90, 150));
            g2.drawLine(0, h - 2, w, h - 2);

            int barWidth = 4;
            int gap = 2;
            int step = barWidth + gap;

            // t restarts at 0 on every paint, so the bars form the same static shape each repaint:
            // one 4-pixel bar every 6 pixels.
            double t = 0;
            for (int x = 0; x < w; x += step) {
                // The three sines sum to a value in -3..3, halved and made absolute it lies in
                // 0..1.5. At the second bar t is 0.28, giving about 0.41, so with h 110 the bar is
                // 35 pixels tall, starting at y 38.
                double v = 0.5 * (Math.sin(t) + Math.sin(t * 0.7) + Math.sin(t * 1.3));
                v = Math.abs(v);
                int barHeight = (int) (v * (h - 25));
                // Centres each bar on the panel's middle line.
                int y = h / 2 - barHeight / 2;

                Color cTop = new Color(120, 190, 255, 210);
                Color cBottom = new Color(30, 120, 210, 210);
                GradientPaint gp = new GradientPaint(x, y, cTop, x, y + barHeight, cBottom);
                g2.setPaint(gp);

                g2.fillRoundRect(x, y, barWidth, barHeight, 4, 4);

                t += 0.28;
            }

            g2.dispose();
        }
    }

    // ===== 渐变背景面板 =====
    class GradientPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Draws straight onto the given Graphics, filling the whole panel with a vertical dark
            // gradient from top to bottom.
            Graphics2D g2 = (Graphics2D) g;
            int w = getWidth();
            int h = getHeight();

            Color c1 = new Color(8, 23, 48);
            Color c2 = new Color(5, 40, 80);

            GradientPaint gp = new GradientPaint(0, 0, c1, 0, h, c2);
            g2.setPaint(gp);
            g2.fillRect(0, 0, w, h);
        }
    }

    // ===== 圆角卡片容器 =====
    class CardPanel extends JPanel {
        public CardPanel() {
            // Non-opaque so the gradient behind shows at the rounded corners that the fill does
            // not cover.
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Color bg = new Color(10, 35, 70, 220);
            g2.setColor(bg);
            // The translucent fill (alpha 220) is drawn before super.paintComponent; because the
            // panel is not opaque, super does not paint over it.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 32, 32);

            g2.setColor(new Color(70, 110, 170, 200));
            // Width and height minus one keep the one-pixel outline inside the component's bounds.
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 32, 32);

            g2.dispose();
            super.paintComponent(g);
        }
    }

    // ===== 按钮样式 =====
    private JButton createModernButton(String text) {
        JButton btn = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                Color base = new Color(40, 90, 160);
                Color hover = new Color(70, 140, 220);
                Color pressed = new Color(25, 65, 120);

                // Pressed is tested before rollover because a pressed button under the mouse
                // reports both states.
                if (getModel().isPressed()) {
                    g2.setColor(pressed);
                } else if (getModel().isRollover()) {
                    g2.setColor(hover);
                } else {
                    g2.setColor(base);
                }

                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 26, 26);
                g2.dispose();
                // super runs last so the label text is drawn over the custom fill;
                // setContentAreaFilled(false) below keeps the look and feel from painting its own
                // background over the shape.
                super.paintComponent(g);
            }
        };
        btn.setForeground(new Color(230, 240, 255));
        btn.setFocusPainted(false);
        btn.setBorderPainted(false);
        btn.setContentAreaFilled(false);
        btn.setFont(new Font("Microsoft YaHei", Font.BOLD, 22));
        btn.setPreferredSize(new Dimension(200, 56));
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setOpaque(false);
        return btn;
    }

    // UI 初始化
    private void initUI() {
        setTitle("余音单词 Echo Vocabulary");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        GradientPanel bg = new GradientPanel();
        bg.setLayout(new BorderLayout(10, 10));
        bg.setBorder(new EmptyBorder(10, 18, 14, 18));
        setContentPane(bg);

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        bg.add(top, BorderLayout.NORTH);

        WavePanel wavePanel = new WavePanel();
        top.add(wavePanel, BorderLayout.CENTER);

        statusLabel = new JLabel();
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusLabel.setFont(new Font("Microsoft YaHei", Font.PLAIN, 20));
        statusLabel.setForeground(new Color(180, 205, 255));
        statusLabel.setBorder(new EmptyBorder(4, 10, 6, 10));
        top.add(statusLabel, BorderLayout.SOUTH);

        CardPanel card = new CardPanel();
        card.setLayout(new BorderLayout(20, 20));
        card.setBorder(new EmptyBorder(35, 60, 35, 60));
        bg.add(card, BorderLayout.CENTER);

        JLabel tipLabel = new JLabel("请输入你听到的单词：");
        tipLabel.setFont(new Font("Microsoft YaHei", Font.PLAIN, 26));
        tipLabel.setHorizontalAlignment(SwingConstants.CENTER);
        tipLabel.setForeground(new Color(210, 225, 255));
        card.add(tipLabel, BorderLayout.NORTH);

        // Fifteen columns at a 72-point font set the field's preferred width.
        answerField = new JTextField(15);
        answerField.setFont(new Font("Microsoft YaHei", Font.BOLD, 72));
        answerField.setHorizontalAlignment(JTextField.CENTER);
        answerField.setForeground(new Color(235, 245, 255));
        answerField.setBackground(new Color(15, 40, 80));
        answerField.setCaretColor(Color.WHITE);
        answerField.setBorder(new LineBorder(new Color(90, 135, 210), 2, true));

        // Wrapping the field in a FlowLayout panel keeps it at its preferred size instead of being
        // stretched by the vertical BoxLayout.
        JPanel inputPanel = new JPanel();
        inputPanel.setOpaque(false);
        inputPanel.add(answerField);

        feedbackLabel = new JLabel(" ");
        feedbackLabel.setFont(new Font("Microsoft YaHei", Font.BOLD, 46));
        feedbackLabel.setHorizontalAlignment(SwingConstants.CENTER);
        feedbackLabel.setForeground(new Color(220, 230, 255));

        JPanel centerPanel = new JPanel();
        centerPanel.setOpaque(false);
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        centerPanel.add(Box.createVerticalGlue());
        centerPanel.add(inputPanel);
        centerPanel.add(Box.createRigidArea(new Dimension(0, 30)));
        centerPanel.add(feedbackLabel);
        centerPanel.add(Box.createVerticalGlue());

        card.add(centerPanel, BorderLayout.CENTER);

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setBorder(new EmptyBorder(18, 10, 4, 10));
        bottom.setLayout(new FlowLayout(FlowLayout.CENTER, 30, 6));
        bg.add(bottom, BorderLayout.SOUTH);

        brandButton = createModernButton("余音单词官网");
        playButton = createModernButton("播放");
        onlineDictButton = createModernButton("朗文查词");
        youdaoButton = createModernButton("有道查词");
        imageButton = createModernButton("必应查图");
        resetButton = createModernButton("重置进度");

        bottom.add(brandButton);
        bottom.add(playButton);
        bottom.add(onlineDictButton);
        bottom.add(youdaoButton);
        bottom.add(imageButton);
        bottom.add(resetButton);

        playButton.addActionListener(this::onPlayClicked);
        brandButton.addActionListener(e ->
                openWebPage("https://www.echovocab.example/category/English"));
        onlineDictButton.addActionListener(e -> openOnlineDictionaryForCurrentWord());
        youdaoButton.addActionListener(e -> openYoudaoForCurrentWord());
        imageButton.addActionListener(e -> openBingImagesForCurrentWord());
        resetButton.addActionListener(this::onResetClicked);

        // Enter：答对后回车下一词；否则提交答案
        answerField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                if (code == KeyEvent.VK_ENTER) {
                    // Enter has two meanings: it checks the typed answer, and once submitAnswer
                    // has marked the word correct the next Enter advances instead.
                    if (readyToGoNext) {
                        goToNextWord();
                    } else {
                        submitAnswer();
                    }
                    // Consumed so no other key handling acts on the same Enter.
                    e.consume();
                }
            }
        });

        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setResizable(true);
        // Only takes effect when the window is restored from its maximized state.
        setLocationRelativeTo(null);
    }

    // 获取当前单词在“原始 ordered-words.txt 中的全局序号”
    private int getGlobalIndex(Word w) {
        // Looks up by lowercase spelling, so review copies and duplicate spellings report the
        // first occurrence; returns -1 for null or unknown words, which updateWordInfo shows as
        // "?".
        if (w == null) return -1;
        Integer idx = wordIndexMap.get(w.lower);
        return (idx == null) ? -1 : idx;
    }

    // 更新当前单词的显示 + 播放发音
    private void updateWordInfo() {
        // Flags reset on every entry, including review copies, so a first miss on a copy schedules
        // another eight copies of its own.
        cancelAutoNextTimer();

        if (currentIndex < 0 || currentIndex >= words.size()) {
            return;
        }
        // 每个单词开始时重置状态
        mustCorrectCurrent = false;
        readyToGoNext = false;

        Word w = words.get(currentIndex);
        int localIndex = currentIndex + 1;
        // Grows as review copies are inserted: 100 words with one early miss show a session total
        // of 108.
        int sessionTotal = words.size();
        int globalIndex = getGlobalIndex(w);

        if (globalIndex > 0) {
            statusLabel.setText("本轮：" + localIndex + " / " + sessionTotal +
                    "    全部：" + globalIndex + " / " + totalWordCount);
        } else {
            statusLabel.setText("本轮：" + localIndex + " / " + sessionTotal +
                    "    全部：? / " + totalWordCount);
        }

        feedbackLabel.setText(" ");
        feedbackLabel.setForeground(new Color(220, 230, 255));
        answerField.setText("");
        answerField.requestFocusInWindow();

        // Plays the lowercase form, which matches the audio file naming in playPronunciation.
        playPronunciation(w.lower, 1);
    }

    // 提交答案 + 反馈
    private void submitAnswer() {
        cancelAutoNextTimer();

        if (currentIndex < 0 || currentIndex >= words.size()) {
            return;
        }

        // Trimmed and compared ignoring case, so "Apple " counts as correct for "apple".
        String userInput = answerField.getText().trim();
        if (userInput.isEmpty()) {
            feedbackLabel.setForeground(new Color(220, 230, 255));
            feedbackLabel.setText("请输入你的答案。");
            return;
        }

        Word current = words.get(currentIndex);

        if (userInput.equalsIgnoreCase(current.english)) {
            // 答对
            feedbackLabel.setForeground(new Color(120, 230, 170));
            feedbackLabel.setText("Perfect！ " + current.english + " —— " + current.chinese);

            // A correct answer after a miss on this entry still allows moving on but is not
            // counted.
            if (!mustCorrectCurrent) {
                // 第一次就答对，本轮正确统计 +1
                correctCount++;
            }

            // 允许按 Enter 进入下一词
            mustCorrectCurrent = false;
            readyToGoNext = true;

            // 进度在按 Enter 进入下一词时才更新
        } else {
            // 答错：提示正确答案，首次答错时在后面插入 8 次相同单词
            feedbackLabel.setForeground(new Color(255, 120, 140));
            // Only the first miss on an entry inserts copies; later misses on the same entry just
            // repeat the correction.
            if (!mustCorrectCurrent) {
                feedbackLabel.setText("Sorry，是：" + current.english + "（" + current.chinese + "），请更正。");
                mustCorrectCurrent = true;
                // 在后续多个位置安排同一个单词进行额外听写（总计 8 次）
                scheduleExtraReviews(current);
            } else {
                // 已经处于“再听写”模式，只是提示一下答案，不重复插入 8 次
                feedbackLabel.setText("Sorry again，是：" + current.english + "（" + current.chinese + "），请更正。");
            }
            readyToGoNext = false; // 答错不能跳下一个
        }
    }

    // === 错误时在队列后面插入额外复习的相同单词（总计 8 次） ===
    private void scheduleExtraReviews(Word word) {
        // Offsets are measured in the list as it grows. Example: current index 0 in a list of 20
        // gives copies at 4 and 10, then 22 equals the new size and appends, and the remaining
        // five offsets exceed the size and append as well, so the list ends at 28 entries with six
        // copies at its end.
        int baseIndex = currentIndex;
        // 在当前位置之后 4、10、22、40、64、94、130、172 处各插入一个副本，
        // 超出队列长度时追加到末尾
        int[] OFFSETS = {4,10,22,40,64,94,130,172};
        for (int offset : OFFSETS) {
            int targetIndex = baseIndex + offset;
            if (targetIndex > words.size()) {
                targetIndex = words.size();
            }
            // An index equal to size appends, which is how overflowing offsets land at the end.
            words.add(targetIndex, word);
        }
    }

    // 进入下一单词
    private void goToNextWord() {
        cancelAutoNextTimer();

        // 当前这个词已完成，更新进度（下一次应从哪个全局单词开始）
        if (currentIndex >= 0 && currentIndex < words.size()) {
            Word currentWord = words.get(currentIndex);
            int gi = getGlobalIndex(currentWord);
            if (gi > 0) {
                // Taking the maximum means finishing a review copy of an earlier word never lowers
                // progress; finishing word 57 makes the next start at least 58.
                lastProgressIndex = Math.max(lastProgressIndex, gi + 1);
            }
        }

        currentIndex++;
        // Past the last entry the session ends: audio stops, progress is saved, the results are
        // shown, and then the program exits.
        if (currentIndex >= words.size()) {
            stopCurrentAudio();
            if (ttsEngine != null) {
                ttsEngine.shutdown();
            }
            // 退出前保存当前位置
            saveLastProgress();

            // The denominator includes review copies. With 10 words and one miss there are 18
            // entries; if the other nine words and all eight copies are right on the first try, 17
            // of 18 gives 94.44%.
            double rate = words.size() == 0 ? 0.0 : (correctCount * 100.0 / words.size());
            String msg = "听写结束！\n"
                    + "本轮总题数：" + words.size() + "\n"
                    + "第一次就答对的题数：" + correctCount + "\n"
                    + String.format("正确率：%.2f%%", rate);
            JOptionPane.showMessageDialog(this, msg, "结果", JOptionPane.INFORMATION_MESSAGE);
            System.exit(0);
        } else {
            updateWordInfo();
        }
    }

    /**
     * Stops and drops any pending timer; called at the start of each step that checks an answer or
     * changes the word.
     */
    private void cancelAutoNextTimer() {
        if (autoNextTimer != null) {
            autoNextTimer.stop();
            autoNextTimer = null;
        }
    }

    // ===== 播放当前单词发音（只播一次） =====
    private void playPronunciation(String wordLower) {
        playPronunciation(wordLower, 1);
    }

    private void playPronunciation(String wordLower, int times) {
        // Stops first so the previous clip closes and any loader still running sees a new
        // audioRequest and discards its result.
        stopCurrentAudio();
        // times 1 gives 0 repeats and times 3 gives 2; negative results are clamped to 0.
        remainingRepeats = Math.max(0, times - 1);

        if (wordLower == null || wordLower.isEmpty()) {
            return;
        }

        Path audioFile = null;
        if (Files.isDirectory(AUDIO_DIR)) {
            char first = wordLower.charAt(0);
            // "apple" resolves to audio/a/apple.wma, grouped by the first character of the
            // lowercase form.
            audioFile = AUDIO_DIR.resolve(first + "/" + wordLower + ".wma");
            if (!Files.isRegularFile(audioFile)) {
                audioFile = null;
            }
        }

        if (audioFile != null) {
            lastAudioFile = audioFile;
            startClipFromFileWithFallback(audioFile, wordLower);
        } else {
            // A null audio name tells useTtsOrShowError that the file was missing rather than
            // present but unplayable.
            useTtsOrShowError(wordLower, null);
        }
    }

    // 实际使用音频文件播放，失败时改用 TTS
    private void startClipFromFileWithFallback(Path audioFile, String wordLower) {
        // Captured on the calling thread; the loader compares it after the slow open, and again
        // before falling back to speech.
        int request = audioRequest;
        new Thread(() -> {
            // Any failure to read, decode or open the file ends in the catch below, which falls
            // back to speech.
            try (AudioInputStream ais = AudioSystem.getAudioInputStream(audioFile.toFile())) {
                Clip clip = AudioSystem.getClip();
                // Locks on the outer DictationGUI instance, since the lambda does not rebind this.
                // The listener and stopCurrentAudio share this field. If a stop ran while the file
                // was loading, this request is stale: its clip is closed and does not play.
                clip.open(ais);
                synchronized (this) {
                    if (request != audioRequest) {
                        clip.close();
                        return;
                    }
                    currentClip = clip;
                    clip.start();
                }

                // STOP arrives both at the natural end and when stopCurrentAudio stops the clip;
                // in the second case remainingRepeats is already 0, so no replay starts.
                clip.addLineListener(event -> {
                    if (event.getType() == LineEvent.Type.STOP) {
                        clip.close();
                        synchronized (this) {
                            // 还有剩余重复次数时重新播放
                            if (remainingRepeats > 0 && lastAudioFile != null) {
                                remainingRepeats--;
                                // A replay goes through the full loader again on a new thread and
                                // captures the audioRequest current at that moment.
                                startClipFromFileWithFallback(lastAudioFile, wordLower);
                            } else {
                                currentClip = null;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                System.err.println("播放失败: " + audioFile + " → " + e.getMessage());
                // Moves to the event thread before touching Swing labels; the request check skips
                // the speech fallback when the user has already moved to another word or replayed.
                SwingUtilities.invokeLater(() -> {
                    if (request == audioRequest) {
                        useTtsOrShowError(wordLower, audioFile.getFileName().toString());
                    }
                });
            }
        }, "EchoVocab-AudioThread").start();
    }

    private void useTtsOrShowError(String wordLower, String audioName) {
        // Speaking starts in the background while the label is updated immediately, so the message
        // can appear before the word is heard.
        if (ttsEngine != null && ttsEngine.isAvailable()) {
            ttsEngine.speak(wordLower);
            feedbackLabel.setForeground(new Color(220, 230, 255));
            if (audioName != null) {
                feedbackLabel.setText("音频播放失败（" + audioName + "），改用 TTS 发音：" + wordLower);
            } else {
                feedbackLabel.setText("找不到音频，已使用 TTS 发音：");
            }
        } else {
            feedbackLabel.setForeground(new Color(220, 230, 255));
            if (audioName != null) {
                feedbackLabel.setText("音频播放失败（" + audioName + "），且无法使用TTS。");
            } else {
                feedbackLabel.setText("找不到音频文件，也无法使用TTS。");
            }
        }
    }

    /**
     * Holds the same lock as the loader's check, so a clip is either discarded by that loader or
     * recorded in currentClip where this method can stop it.
     */
    private synchronized void stopCurrentAudio() {
        audioRequest++;
        remainingRepeats = 0;
        // Clearing lastAudioFile together with remainingRepeats prevents the listener from
        // starting a replay after the stop.
        lastAudioFile = null;
        if (currentClip != null) {
            try {
                if (currentClip.isRunning()) {
                    currentClip.stop();
                }
                currentClip.close();
            } catch (Exception ignore) {
            }
            currentClip = null;
        }
    }

    // 打开网页
    private void openWebPage(String url) {
        try {
            // Without desktop support the address is shown in a dialog for the user to open
            // manually.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                JOptionPane.showMessageDialog(this,
                        "当前系统不支持自动打开浏览器，请手动访问：\n" + url,
                        "提示", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "打开网页失败：\n" + ex.getMessage(),
                    "错误", JOptionPane.ERROR_MESSAGE);
        }
    }

    // 朗文词典
    private void openOnlineDictionaryForCurrentWord() {
        // Guards against an index outside the list; with the current flow a valid word is always
        // showing while the window is open.
        if (currentIndex < 0 || currentIndex >= words.size()) {
            JOptionPane.showMessageDialog(this,
                    "当前没有正在练习的单词。",
                    "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Word w = words.get(currentIndex);
        String word = w.english;
        if (word == null || word.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "无法获取当前单词。",
                    "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // URLEncoder uses form encoding, so "ice cream" becomes "ice+cream" in the query.
            String encoded = URLEncoder.encode(word.trim(), StandardCharsets.UTF_8.name());
            String url = "https://www.ldoceonline.com/search/english/direct/?q=" + encoded;
            openWebPage(url);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "构造朗文词典链接失败：\n" + ex.getMessage(),
                    "错误", JOptionPane.ERROR_MESSAGE);
        }
    }

    // 有道
    private void openYoudaoForCurrentWord() {
        if (currentIndex < 0 || currentIndex >= words.size()) {
            JOptionPane.showMessageDialog(this,
                    "当前没有正在练习的单词。",
                    "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Word w = words.get(currentIndex);
        String word = w.english;
        if (word == null || word.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "无法获取当前单词。",
                    "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // Same encoding as the other lookups; the lang parameter requests English entries.
            String encoded = URLEncoder.encode(word.trim(), StandardCharsets.UTF_8.name());
            String url = "https://youdao.com/result?word=" + encoded + "&lang=en";
            openWebPage(url);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "构造有道查词链接失败：\n" + ex.getMessage(),
                    "错误", JOptionPane.ERROR_MESSAGE);
        }
    }

    // 必应图片
    private void openBingImagesForCurrentWord() {
        if (currentIndex < 0 || currentIndex >= words.size()) {
            JOptionPane.showMessageDialog(this,
                    "当前没有正在练习的单词。",
                    "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Word w = words.get(currentIndex);
        String word = w.english;
        if (word == null || word.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "无法获取当前单词。",
                    "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // Searches images for the original spelling, not the lowercase form.
            String encoded = URLEncoder.encode(word.trim(), StandardCharsets.UTF_8.name());
            String url = "https://www.bing.com/images/search?q=" + encoded;
            openWebPage(url);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "构造必应图片链接失败：\n" + ex.getMessage(),
                    "错误", JOptionPane.ERROR_MESSAGE);
        }
    }

    // 播放按钮
    private void onPlayClicked(ActionEvent e) {
        if (currentIndex >= 0 && currentIndex < words.size()) {
            Word w = words.get(currentIndex);
            // Replays from the start: playPronunciation stops whatever is playing or loading
            // first.
            playPronunciation(w.lower, 1);
        }
    }

    // 重置进度按钮
    private void onResetClicked(ActionEvent e) {
        int choice = JOptionPane.showConfirmDialog(
                this,
                "此操作会清除所有学习进度，\n包括本轮统计和“下次从第几题开始”的记录。\n\n确定要重置到第一次使用的状态吗？",
                "确认重置",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        // Audio is stopped before the list is rebuilt so a pending loader or replay cannot act on
        // the old word.
        stopCurrentAudio();
        cancelAutoNextTimer();

        try {
            // Failure to delete is ignored; the file is rewritten from lastProgressIndex on the
            // next close or session end anyway.
            Files.deleteIfExists(PROGRESS_FILE);
        } catch (Exception ignored) {
        }

        // Reloading restores the full word list, discarding the trimmed start and every inserted
        // review copy.
        if (!loadWords()) {
            JOptionPane.showMessageDialog(this,
                    "重新加载单词失败，程序即将退出。", "错误", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        // Progress restarts at 1, so closing right after a reset saves 1.
        lastProgressIndex = 1;
        buildSessionWordsFromStart(1);
        currentIndex = 0;
        correctCount = 0;
        mustCorrectCurrent = false;
        readyToGoNext = false;

        // Shows word 1 and starts its audio before the confirmation dialog appears.
        updateWordInfo();
        JOptionPane.showMessageDialog(this,
                "重置完成，已从第 1 个单词重新开始。",
                "已重置", JOptionPane.INFORMATION_MESSAGE);
    }

    // 主方法
    public static void main(String[] args) {
        // The constructor shows dialogs and builds Swing components, so it runs on the event
        // dispatch thread.
        SwingUtilities.invokeLater(() -> {
            DictationGUI gui = new DictationGUI();
            gui.setVisible(true);
        });
    }
}
