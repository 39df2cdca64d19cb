/*
 * Writes a WAV clip under audio/a/apple.wma and checks three cases. Starting on apple and pressing
 * 播放 must both produce non-silent output. Two quick presses must leave exactly one open output
 * line. Missing or undecodable audio without speech must show a message for each case.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

// 发音：audio/<首字母>/<单词>.wma 经 Java Sound 播放（需 stubs/stand-ins 的声卡替身）
class PronunciationTest {
    /**
     * Its appearance with sound data marks a finished playback. Each test's Gui.words call deletes
     * it beforehand.
     */
    static final Path PLAYED = Paths.get("stand-in-sound.wav");

    @Test
    void newWordAndPlayButtonPlayItsAudioFile() throws Exception {
        Gui.words("apple#苹果", "banana#香蕉");
        writeAudio(4000);

        DictationGUI gui = Gui.start(null);
        Gui.waitFor(PronunciationTest::played, "声卡替身收到声音");
        // A single space as feedback means no error was shown.
        assertEquals(" ", Gui.feedback(gui));

        // Deleted so the next wait can only succeed on a fresh playback.
        Files.delete(PLAYED);
        Gui.click(gui, "播放");
        Gui.waitFor(PronunciationTest::played, "播放按钮再放一次");
        assertEquals(" ", Gui.feedback(gui));
    }

    @Test
    void quickRepeatedPlayLeavesOnlyTheLastClipPlaying() throws Exception {
        Gui.words("apple#苹果", "banana#香蕉");
        // 480000 samples at 16000 Hz last 30 s, long enough that loading is still going on when
        // the second press comes.
        writeAudio(480000);
        DictationGUI gui = Gui.start(null);

        // 前一次（也许还有开窗时那次）还在加载音频时又按播放：旧的不能再开始播放
        AbstractButton play = Gui.button(gui, "播放");
        Gui.edt(() -> {
            // Both clicks run in one event-thread task, so the second one starts before the first
            // can finish loading.
            play.doClick(0);
            play.doClick(0);
            return null;
        });
        // Loading counts as done once no thread named EchoVocab-AudioThread is alive.
        Gui.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("EchoVocab-AudioThread")), "加载结束");
        assertEquals(1, openLines());
        assertEquals(" ", Gui.feedback(gui));
    }

    @Test
    void missingOrBrokenAudioWithoutTtsSaysSo() throws Exception {
        Gui.words("apple#苹果", "banana#香蕉");
        Files.createDirectories(Paths.get("audio/b"));
        // Text under an audio name gives banana a file that exists but cannot be decoded, while
        // apple has no file at all.
        Files.writeString(Paths.get("audio/b/banana.wma"), "不是音频");

        DictationGUI gui = Gui.start(null);
        assertEquals("找不到音频文件，也无法使用TTS。", Gui.feedback(gui));
        Gui.pass(gui, "apple");
        Gui.waitFor(() -> Gui.feedback(gui).equals("音频播放失败（banana.wma），且无法使用TTS。"),
                "播放失败的提示");
    }

    // length 个采样（16000 Hz）的 WAV 数据，放在 .wma 名下：AudioSystem 按内容识别
    static void writeAudio(int length) throws Exception {
        Files.createDirectories(Paths.get("audio/a"));
        byte[] samples = new byte[length];
        // A sine of amplitude 100 stays within a signed byte and is not flat, so the clip is never
        // silent.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (100 * Math.sin(i * 0.3));
        // 16000 Hz, 8 bits, one channel, signed and little-endian.
        AudioFormat format = new AudioFormat(16000f, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
                AudioFileFormat.Type.WAVE, new File("audio/a/apple.wma"));
    }

    // 各个混音器上打开着的输出线路
    static int openLines() {
        int n = 0;
        // Sums the source lines open on every mixer. The quick-repeat case expects exactly 1.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) n += AudioSystem.getMixer(info).getSourceLines().length;
        return n;
    }

    // 替身写下的 WAV 文件里，44 字节文件头之后有非静音的采样
    static boolean played() throws Exception {
        if (!Files.exists(PLAYED)) return false;
        byte[] data = Files.readAllBytes(PLAYED);
        for (int i = 44; i < data.length; i++) {
            // Bytes 0 and 0x80 count as silence, so any other byte proves that sound was written.
            if (data[i] != 0 && data[i] != (byte) 0x80) return true;
        }
        return false;
    }
}
