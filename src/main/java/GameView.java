/*
 * Turns the device's full-screen canvas into a static bridge between a GameEngine and the phone.
 * Key events become engine.handleInput calls with a mode code: 0 for press, 1 for release, 2 for
 * repeat and 3 for a soft key. Each frame, the engine draws into the canvas's off-screen Graphics,
 * then soft-key labels or full-screen prompts (chosen by DCCrashers flags) are drawn over it, and
 * the buffer is flushed. Packed resource files are cached one at a time in resourceData, keyed by
 * loadedName, and sliced into entries that become images, raw bytes or UTF text; record stores and
 * sounds are handled here too. init must run before loadResources, and loadResources before
 * getText, putEntry, showLabel or renderFrame, because those use instance, itemTable, font and
 * graphics.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * 游戏视图类
 * 继承GameCanvas实现游戏界面渲染和输入处理
 * 负责游戏画面的绘制、键盘事件处理、资源加载等功能
 * 实现了PlayerListener接口
 */
public final class GameView extends GameCanvas implements PlayerListener {
    /** 游戏引擎核心实例 */
    private static GameEngine engine;
    
    /**
     * 标记游戏是否处于暂停状态
     * 为true时hideNotify不再调用pauseApp
     */
    private static boolean paused;
    
    /**
     * 标记是否跳过恢复操作
     * true表示跳过一次恢复，false表示执行恢复
     */
    private static boolean skipResume;
    
    /**
     * 左侧显示项的索引
     * -1表示无显示项
     */
    private static int leftItem;
    
    /**
     * 左侧显示项的文本内容
     * 当左侧显示项为文本类型时使用
     */
    private static String leftLabel;
    
    /**
     * 左侧显示项的图片内容
     * 当左侧显示项为图片类型时使用
     */
    private static Image leftImage;
    
    /**
     * 左侧显示项的优先级值
     */
    private static int leftPriority;
    
    /**
     * 右侧显示项的索引
     * -1表示无显示项
     */
    private static int rightItem;
    
    /**
     * 右侧显示项的文本内容
     * 当右侧显示项为文本类型时使用
     */
    private static String rightLabel;
    
    /**
     * 右侧显示项的图片内容
     * 当右侧显示项为图片类型时使用
     */
    private static Image rightImage;
    
    /**
     * 右侧显示项的优先级值
     */
    private static int rightPriority;
    
    /**
     * 按条目ID存储条目的文本、图片和优先级的哈希表
     */
    private static Hashtable itemTable;
    
    /**
     * 用于渲染的字体对象
     * 用于在游戏界面上绘制文本
     */
    private static Font font;
    
    /**
     * GameView的单例实例
     * 提供全局访问点
     */
    public static GameView instance;
    
    /**
     * 用于存储按键事件的栈
     * 保存当前按下的按键
     */
    private static int[] keyStack;
    
    /**
     * 栈顶索引
     * -1表示栈为空
     */
    private static int keyTop;
    
    /** 初始值为-1 */
    private static int keyBase;
    
    /** 长度为5的数组 */
    private static int[] keyAux;
    
    /** 长度为5的数组 */
    private static int[] keyTimes;
    
    /** 长度为5的数组 */
    private static int[] keyExtra;
    
    /** 初始值为-1 */
    private static int keyMid;
    
    /** 初始值为-1 */
    private static int keyLast;
    
    public static boolean confirmExit = false;
    
    public static boolean showInfo = false;
    
    public static boolean showAbout = false;
    
    /**
     * 行高
     * 字体高度加上内边距和边框
     */
    private static int lineHeight;
    
    /**
     * 视图关联的图形对象
     * 用于渲染操作
     */
    private static Graphics graphics;
    
    /**
     * 支持的音频MIME类型数组
     * 包括MIDI、WAV、AMR和MP3格式
     */
    private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
    
    /**
     * 支持的文件扩展名数组
     * 与mimeTypes中的格式对应
     */
    private static final String[] fileExtensions = {".mid", ".wav", ".amr", ".mp3"};
    
    private static boolean audioReady = false;
    
    /**
     * playSound returns at once while this is false.
     */
    private static boolean soundOn = false;
    
    private static boolean vibrateOn = false;

    /** 当前播放器 */
    private static Player player;
    
    /**
     * 当前存储模式标识
     * 0表示从程序包资源读取
     */
    private static int storageMode;
    
    /**
     * 当前已加载的资源包名称
     * 用于跟踪是否需要重新加载
     */
    private static String loadedName;
    
    /**
     * 存储已加载资源包的数据内容
     * 以字节数组形式保存
     */
    private static byte[] resourceData;
    
    /**
     * 文本资源包文件名中使用的索引
     */
    private static int bundleIndex;
    
    /**
     * 菜单标签
     */
    private static String[] menuLabels;
    
    /**
     * 从资源文件"p"和JAD属性中读取的文本
     */
    private static String[] appProperties;
    
    /**
     * 标记是否禁用保存功能
     * true表示禁用保存，false表示允许保存
     */
    private static boolean saveDisabled;
    
    /**
     * 当前游戏配置对象
     * 首次获取时创建
     */
    private static Config config;
    
    /**
     * 默认为1000
     */
    private static int maxDelay = 1000;

    /**
     * GameView的构造函数
     * 初始化视图设置和按键状态数组
     */
    public GameView() {
        // 调用父类GameCanvas的构造函数
        // 参数false表示不屏蔽按键事件
        super(false);
        
        // 设置全屏模式
        setFullScreenMode(true);
        
        // 初始化按键栈数组，初始容量为5个按键
        keyStack = new int[5];
        
        keyTimes = new int[5];
        
        keyAux = new int[5];
        
        keyExtra = new int[5];
        
        // 初始化所有按键相关索引为-1
        keyTop = -1;  // 栈为空
        // Like keyTop, these indices start at -1, meaning no entry.
        keyBase = -1;
        keyMid = -1;
        keyLast = -1;
    }

    /**
     * 加载游戏图像资源
     * @param id 资源ID
     * @return 加载的图像对象
     */
    public static Image loadImage(int id) {
        Image image = null;
        // Id -1 means no resource and yields null without touching the resource cache; any other
        // id is read through loadBytes, so image data comes from a packed "r" bundle.
        if (id != -1) {
            byte[] data = loadBytes(id);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    /**
     * 替换字符串中第一次出现的特定内容
     * @param source 原始字符串
     * @param search 需要搜索和替换的文本
     * @param replacement 替换后的新文本
     * @return 替换后的字符串，找不到时返回原始字符串
     */
    private static String replaceText(String source, String search, String replacement) {
        // 查找搜索文本在源字符串中的位置
        int index = source.indexOf(search);
        // Only the first occurrence is replaced; for example, replaceText("a%Ub%U", "%U", "x")
        // gives "axb%U".
        if (index < 0) {
            // 如果找不到要搜索的文本，直接返回原始字符串
            return source;
        } else {
            // 构建结果字符串：前段 + 替换后的新文本 + 后段
            return (new StringBuffer())
                    .append(source.substring(0, index))
                    .append(replacement)
                    .append(source.substring(index + search.length()))
                    .toString();
        }
    }

    /**
     * 释放按键记录
     * @param flags 按键标志，为0时释放所有记录的按键
     */
    public static void releaseKeys(int flags) {
        // Only flags 0 does anything: each key still held on keyStack is reported to the engine as
        // released (mode 1), bottom to top, and then the stack is emptied; any other value leaves
        // the stack as it is.
        if (flags == 0) {
            for (int i = 0; i <= keyTop; i++) {
                engine.handleInput(keyStack[i], 1);
            }
            keyTop = -1;
        }
    }

    /**
     * 加载字节数据
     * @param id 资源ID
     * @return 加载的字节数据
     */
    public static byte[] loadBytes(int id) {
        byte[] bytes = null;
        if (id != -1) {
            // The id packs a bundle number in its upper 16 bits and an entry index in its lower
            // 16; for example, 0x00030005 loads bundle "r3" and returns its entry 5.
            int bundleIndex = id >>> 16;
            int itemIndex = id & 0xffff;
            loadResource((new StringBuffer()).append("r").append(bundleIndex).toString());
            // extractEntry reads whatever bundle loadResource left cached, so these two steps must
            // stay in this order.
            bytes = extractEntry(itemIndex);
        }
        return bytes;
    }

    /**
     * 当游戏隐藏时通知
     */
    protected void hideNotify() {
        // When the canvas is hidden, the engine is paused unless setActive(false) has already
        // marked the view paused; any throwable from the engine is swallowed so the system
        // callback itself cannot fail.
        try {
            if (!paused) {
                engine.pauseApp();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 设置保存禁用状态
     * @param enabled 是否启用
     */
    public static void setSaveDisabled(boolean enabled) {
        // The flag is stored inverted: passing true allows saves, and passing false blocks
        // saveRecord and every mode except 1 of saveRecordWithMode.
        saveDisabled = !enabled;
    }

    /**
     * 读取记录
     * @param name 记录名称
     * @return 读取的字节数据
     */
    public static byte[] readRecord(String name) {
        // skipNextTiming is called before each record-store access, as in the loading and saving
        // methods below.
        GameEngine.skipNextTiming();
        byte[] data = null;
        try {
            // The store is opened without create, so a missing store throws and null is returned;
            // only record 1 is read, which is the single record the save methods write into a
            // freshly created store.
            RecordStore store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * 格式化字符串
     * @param template 字符串模板，格式示例："Hello,%0U!for,%1U"
     * @param params 参数数组，示例：["World","Java"]
     * @return 格式化后的字符串，示例："Hello,World!for,Java"
     */
    public static String formatString(String template, String[] params) {
        try {
            // With exactly one parameter the placeholder is %U; with more, parameter i replaces
            // %iU, so the template "%0U-%1U" with ["a","b"] gives "a-b".
            if (params.length == 1) {
                template = replaceText(template, "%U", params[0]);
            } else {
                // Each placeholder is replaced only at its first occurrence. A null template or
                // parameter array throws, and the exception is caught, so the template is returned
                // with whatever replacements were already made.
                for (int i = 0; i < params.length; i++) {
                    template = replaceText(template, (new StringBuffer()).append("%").append(i).append("U").toString(), params[i]);
                }
            }
        } catch (Exception ignored) {
        }
        return template;
    }

    /**
     * 处理按键释放事件
     * @param keyCode 按键代码
     */
    protected void keyReleased(int keyCode) {
        int removed = 0;
        // Removes every copy of keyCode from keyStack in one pass, shifting the remaining keys
        // down over the gaps; for example, stack [5,7,5] releasing 5 leaves [7] with keyTop 0.
        for (int i = 0; i <= keyTop; i++) {
            if (keyStack[i] == keyCode) {
                removed++;
            } else {
                keyStack[i - removed] = keyStack[i];
            }
        }
        keyTop -= removed;

        // Soft keys -6 and -7 leave the stack but are not reported as released; their press was
        // reported in mode 3 by keyPressed.
        if (keyCode == -6 ||
                keyCode == -7) {
        } else {
            engine.handleInput(keyCode, 1);
        }
    }

    /**
     * 清除标签
     */
    public static void clearLabels() {
        // Only ids, texts and images are reset; the priorities keep their old values, but
        // showLabel compares a side's priority only while that side holds an item.
        leftItem = -1;
        leftLabel = null;
        leftImage = null;

        rightItem = -1;
        rightLabel = null;
        rightImage = null;
    }

    /**
     * 清除缓存
     */
    public static void clearCache() {
        // Dropping loadedName as well as the bytes makes the next loadResource call read from the
        // package again, even for the same name.
        loadedName = null;
        resourceData = null;
    }

    /**
     * 获取屏幕宽度
     * @return 屏幕宽度
     */
    public static int getScreenWidth() {
        // Needs init to have created instance.
        return instance.getWidth();
    }

    /**
     * 绘制游戏界面
     * @param g 图形上下文
     */
    public void paint(Graphics g) {
        // Two full-screen prompts, selected by DCCrashers flags, are drawn straight onto the
        // screen instead of the game picture; the more-games flag is checked first, so it wins
        // when both are set.
        if (DCCrashers.moreGamesShown) {
            // The text block starts 20 pixels above the middle of the fixed 220-pixel height (y =
            // 90), with 20 pixels between lines.
            int centerY = getScreenHeight() / 2 - 20;
            int centerX = getScreenWidth() / 2;
            int lineSpacing = 20;

            g.setColor(0);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            g.setColor(0xffffff);

            // The background image is loaded on first display and kept in DCCrashers for later
            // frames; if loading fails, the error is printed and the text is drawn without the
            // image.
            if (DCCrashers.cursorImage == null) {
                try {
                    DCCrashers.cursorImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The top-left corner is placed at half the leftover width and height, which centres
            // the image on the canvas.
            if (DCCrashers.cursorImage != null) {
                g.drawImage(DCCrashers.cursorImage, (instance.getWidth() - DCCrashers.cursorImage.getWidth()) / 2,
                        (instance.getHeight() - DCCrashers.cursorImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }

            g.drawString("更多精彩游戏", centerX, centerY + lineSpacing * 0,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString("尽在游戏频道", centerX, centerY + lineSpacing * 1, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString("wap.games.example", centerX, centerY + lineSpacing * 2, Graphics.HCENTER
                    | Graphics.TOP);
            // Soft-key labels sit in the bottom corners with a 3-pixel margin; keyPressed acts on
            // -6 for the left one and -7 for the right one.
            g.drawString("确定", 3, getScreenHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("退出", getScreenWidth() - 3, getScreenHeight() - 3, Graphics.BOTTOM
                    | Graphics.RIGHT);
        } else if (DCCrashers.channelConfirmShown) {
            System.out.println("***********");
            int centerY = getScreenHeight() / 2 - 20;
            int centerX = getScreenWidth() / 2;
            int lineSpacing = 20;

            g.setColor(0);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

            // Same lazy load as above, but into loadingImage; keyPressed clears this on the right
            // soft key, so it is loaded again the next time the prompt shows.
            if (DCCrashers.loadingImage == null) {
                try {
                    DCCrashers.loadingImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (DCCrashers.loadingImage != null) {
                g.drawImage(DCCrashers.loadingImage, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
            g.setFont(Font.getFont(0, 0, 8));

            g.setColor(0xffffff);
            g.drawString("你确定访问游戏频道", centerX, centerY + lineSpacing * 0,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString("并退出游戏吗？", centerX, centerY + lineSpacing * 1,
                    Graphics.HCENTER | Graphics.TOP);

            g.drawString("确定", 3, getScreenHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("退出", getScreenWidth(), getScreenHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            // 其他画面：显示renderFrame画好的离屏缓冲（宿主的flushGraphics经由paint显示）
            super.paint(g);
        }
    }

    /**
     * 初始化游戏
     * @param engine 游戏引擎
     */
    public static void init(GameEngine engine) {
        // Creates the single canvas only once; later calls only replace the engine, so the view
        // and its key stack are reused.
        if (instance == null) {
            instance = new GameView();
        }
        GameView.engine = engine;
    }

    /**
     * 加载资源
     */
    public static void loadResources() {
        GameEngine.skipNextTiming();

        // Holds 24 slots, indexed by property number minus one.
        appProperties = new String[24];

        try {
            // The name is resolved relative to this class's package.
            InputStream resource = instance.getClass().getResourceAsStream("p");
            if (resource != null) {
                DataInputStream in = new DataInputStream(resource);
                try {
                    // Each record is one key byte followed by a readUTF string, read until end of
                    // stream; key k fills slot k-1, so a key outside 1 to 24 throws an exception
                    // that the outer catch absorbs, leaving later records unread.
                    while (true) {
                        int key = in.readByte();
                        appProperties[key - 1] = in.readUTF();
                    }
                } catch (EOFException ignored) {
                }

                in.close();
            }
        } catch (Exception ignored) {
        }

        // JAD属性覆盖资源文件中的同序号文本
        for (int i = 0; i < 24; i++) {
            // Attribute names are "DCHOC-" plus the 1-based number, so DCHOC-3 fills slot 2, which
            // is the value getProperty(3) returns.
            String property = GameEngine.getInstance().getAppProperty("DCHOC-" + (i + 1));
            if (property != null) {
                appProperties[i] = property;
            }
        }

        menuLabels = new String[1];
        // Id 1 is read through getText as entry 1 of text bundle 0 for the current bundleIndex.
        menuLabels[0] = getText(0x1);

        // Resets the soft-key entry table and both label sides.
        itemTable = new Hashtable();
        leftItem = -1;
        rightItem = -1;

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int borderSize = 1;
        int padding = 1;
        // Adds one pixel of padding and one pixel of border on each side, so a 14-pixel font gives
        // a line height of 18.
        lineHeight = font.getHeight() + 2 * padding + 2 * borderSize;

        // The GameCanvas off-screen Graphics is fetched once here and reused by renderFrame for
        // every frame, so this must run before the first renderFrame.
        graphics = instance.getGraphics();
    }

    /**
     * 绘制游戏界面
     * @param g 图形上下文
     */
    private static void paintOverlay(Graphics g) {
        // Drawn over the engine's frame on every renderFrame; the exit prompt is checked first and
        // blanks the whole screen.
        if (DCCrashers.exitConfirmShown) {
            g.setColor(0);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            g.setColor(0xff, 0xff, 0xff);
            // The title starts 25 pixels left of centre with a top-left anchor rather than being
            // centred.
            g.drawString("确定退出", getScreenWidth() / 2 - 25, getScreenHeight() / 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("是", 3, getScreenHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("否", getScreenWidth() - 3, getScreenHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);

        } else if (DCCrashers.moreGamesShown) {
            // Same layout as the matching branch in paint, except that each text line is drawn 3
            // pixels higher.
            int titleY = getScreenHeight() / 2 - 20;
            int centerX = getScreenWidth() / 2;
                 int offset = 20;

            g.setColor(0);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            g.setColor(0xffffff);

            if (DCCrashers.cursorImage == null) {
                try {
                    DCCrashers.cursorImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (DCCrashers.cursorImage != null) {
                g.drawImage(DCCrashers.cursorImage, (instance.getWidth() - DCCrashers.cursorImage.getWidth()) / 2,
                        (instance.getHeight() - DCCrashers.cursorImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }

            g.drawString("更多精彩游戏", centerX, titleY - 3, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString("尽在游戏频道", centerX, titleY + offset - 3, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString("wap.games.example", centerX, titleY + offset * 2 - 3, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawString("确定", 3, getScreenHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("退出", getScreenWidth() - 3, getScreenHeight() - 3, Graphics.BOTTOM
                    | Graphics.RIGHT);
        } else if (DCCrashers.channelConfirmShown) {
            // Same layout as the matching branch in paint, except that the right label carries a
            // 3-pixel margin.
            System.out.println("***********");
            int centerY = getScreenHeight() / 2 - 20;
            int centerX = getScreenWidth() / 2;
            int lineSpacing = 20;

            g.setColor(0);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

            if (DCCrashers.loadingImage == null) {
                try {
                    DCCrashers.loadingImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (DCCrashers.loadingImage != null) {
                g.drawImage(DCCrashers.loadingImage, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            g.setFont(Font.getFont(0, 0, 8));

            g.setColor(0xffffff);
            g.drawString("你确定访问游戏频道", centerX, centerY + lineSpacing * 0,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString("并退出游戏吗？", centerX, centerY + lineSpacing * 1,
                    Graphics.HCENTER | Graphics.TOP);

            g.drawString("确定", 3, getScreenHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", getScreenWidth() - 3, getScreenHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            // In normal play, only the soft-key labels are drawn, in the bottom corners.
            int x1 = 0;
            int y1 = 0;
            int x2 = getScreenWidth();
            int y2 = getScreenHeight();

            // The clip is reset to the whole screen so the corner labels can draw whatever clip
            // the earlier drawing left set.
            g.setClip(x1, y1, x2, y2);

            // y2 becomes 219, the last pixel row of the fixed 220 height, and serves as the bottom
            // edge for both corners.
            y2--;
            g.setFont(font);

            if (leftItem != -1) {
                if (leftImage != null) {
                    // An image label sits one pixel in from the left, with its bottom on row y2.
                    g.drawImage(leftImage, x1 + 1, y2 - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // 黑色描边的白色文字
                    int xPos = x1 + 2;
                    // Four black copies are drawn, offset one pixel left, up, right and down, and
                    // then the white copy on top; the text's bottom edge is row 218.
                    int yPos = y2 - 1;
                    g.setColor(0);
                    g.drawString(leftLabel, xPos - 1, yPos, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftLabel, xPos, yPos - 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftLabel, xPos + 1, yPos, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftLabel, xPos, yPos + 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(0xffffff);
                    g.drawString(leftLabel, xPos, yPos, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            if (rightItem != -1) {
                if (rightImage != null) {
                    // The image's right edge sits one pixel in from the screen edge: x = width - 1
                    // - image width.
                    g.drawImage(rightImage, x2 - 1 - rightImage.getWidth(),
                            y2 - rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // Right-anchored text mirrors the left label, so long labels grow towards the
                    // centre.
                    int xPos = x2 - 1;
                    int yPos = y2 - 1;
                    g.setColor(0);
                    g.drawString(rightLabel, xPos - 1, yPos, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, xPos, yPos - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, xPos + 1, yPos, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, xPos, yPos + 1, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setColor(0xffffff);
                    g.drawString(rightLabel, xPos, yPos, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        // Repeats are reported with mode 2; soft keys never report repeats.
        if (keyCode == -6 || keyCode == -7) {
        } else {
            engine.handleInput(keyCode, 2);
        }
    }

    /**
     * 渲染游戏画面
     */
    public static void renderFrame() {
        // The order matters: the engine draws the scene, then this class draws its labels or
        // prompts, then the engine draws its own overlay on top, and only then is the buffer
        // flushed to the display.
        engine.render(graphics);
        paintOverlay(graphics);
        engine.paintOverlay(graphics);
        System.out.println("mei hua");
        instance.flushGraphics();
    }

    public static void tick() {

    }

    /**
     * 添加条目
     * @param id 条目ID
     * @param textId 条目文本ID
     * @param image 条目图像
     * @param priority 条目优先级
     */
    public static void putEntry(int id, int textId, Image image, int priority) {
        // Each id gets up to four keys, separated by the byte above bit 24: tag 0x0 holds the text
        // id, 0x1 the text, 0x2 the image and 0x3 the priority; id 7 uses keys 7, 0x1000007,
        // 0x2000007 and 0x3000007, so ids must stay below 0x1000000 to keep tags apart.
        itemTable.put(new Integer(0x0000000 | id), new Integer(textId));
        // The text is looked up once, at registration.
        itemTable.put(new Integer(0x1000000 | id), getText(textId));
        // Without an image no 0x2 key is written, so showLabel draws the text; registering an id
        // again without an image keeps any image stored for it earlier.
        if (image != null) {
            itemTable.put(new Integer(0x2000000 | id), image);
        }
        itemTable.put(new Integer(0x3000000 | id), new Integer(priority));
    }

    /**
     * 读取大端序整数
     * @param offset 字节偏移量
     * @return 整数值
     */
    private static int readInt(int offset) {
        // Big-endian: bytes 00 00 01 02 give 258. Masking with 0xFF stops bytes above 127 from
        // sign-extending into the higher bits.
        int val = 0;
        val |= (resourceData[offset] & 0xFF) << 24;
        val |= (resourceData[offset + 1] & 0xFF) << 16;
        val |= (resourceData[offset + 2] & 0xFF) << 8;
        val |= (resourceData[offset + 3] & 0xFF);
        return val;
    }

    public static void onSelect(int id) {

    }

    /**
     * 显示标签
     * @param id 条目ID
     * @param position 显示位置标志
     *                 0表示按优先级自动选择左侧或右侧
     *                 1表示显示到左侧
     *                 其他值表示显示到右侧
     */
    public static void showLabel(int id, int position) {
        // All three lookups need putEntry to have registered the id; an unregistered id has no
        // priority key, so the intValue call throws.
        String text = (String) itemTable.get(new Integer(0x1000000 | id));
        Image image = (Image) itemTable.get(new Integer(0x2000000 | id));
        int priority = ((Integer) itemTable.get(new Integer(0x3000000 | id))).intValue();
        boolean toLeft = true;
        int displacedItem = -1;
        if (position == 0) {
            // Priority 0 or 1 prefers the left: it takes an empty left side, pushes out a left
            // item with a larger priority value, and otherwise goes to the right.
            if (priority == 0 || priority == 1) {
                if (leftItem != -1) {
                    if (priority < leftPriority) {
                        displacedItem = leftItem;
                    } else {
                        toLeft = false;
                    }
                }
            } else if (rightItem == -1) {
                toLeft = false;
            } else if (priority > rightPriority) {
                displacedItem = rightItem;
                toLeft = false;
            }
            // clearLabels empties both sides, so the item on the far side is dropped, and the
            // pushed-out item is placed there with an explicit position, which stops further
            // recursion; for example, left id 4 with priority 1 and new id 9 with priority 0 moves
            // 4 to the right and puts 9 on the left.
            if (displacedItem != -1) {
                clearLabels();

                // 被替换的条目改显示到另一侧
                if (toLeft) {
                    showLabel(displacedItem, 3);
                } else {
                    showLabel(displacedItem, 1);
                }
            }
        } else if (position == 1) {
        } else if (position == 2) {
            // Positions 2, 3 and every value other than 0 and 1 place the label on the right.
            toLeft = false;
        } else if (position == 3) {
            toLeft = false;
        } else {
            toLeft = false;
        }

        // The chosen side is overwritten without checking what it held.
        if (toLeft) {
            leftItem = id;
            leftImage = image;
            leftLabel = text;
            leftPriority = priority;
        } else {
            rightItem = id;
            rightImage = image;
            rightLabel = text;
            rightPriority = priority;
        }
    }

    /**
     * 获取行高
     * @return 行高
     */
    public static int getLineHeight() {
        // Valid only after loadResources has measured the font.
        return lineHeight;
    }

    /**
     * 获取属性
     * @param id 属性序号，从1开始
     * @return 属性值
     */
    public static String getProperty(int id) {
        // Ids are 1-based; id 0 or above 24 throws ArrayIndexOutOfBoundsException, and a slot that
        // neither the "p" resource nor an attribute filled returns null.
        return appProperties[id - 1];
    }

    /**
     * 获取文本
     * @param id 文本ID，使用格式 ((storageIndex << 16) | textIndex)
     * @return 文本内容
     *         特殊值 -1 返回null
     *         特殊值 -2 返回空字符串""
     */
    public static String getText(int id) {

        String text = null;
        // A few ids are answered from fixed strings before any bundle lookup; ids 4 and 22, which
        // would otherwise be entries 4 and 22 of text bundle 0, are taken over this way.
        if (id == -11) {
            return "更多游戏";
        } else if (id == 4) {
            return "人间大炮-高校版（正版）";
        } else if (id == 22) {
            // Each \\n in the source is a literal backslash followed by n in the string, not a
            // line break.
            return "游戏名称：\\n人间大炮-高校版（正版）\\n发行商：\\n星辰互动\\n提供商：蓝海工作室\\n客服电话：\\n000-00000000\\n客服信箱：\\nhelp@publisher.example\\n公司网站：\\nwww.publisher.example\\n";
        } else if (id == -1) {
            return null;
        } else if (id == -2) {
            return "";
        } else {
            //从文本资源包读取的字符串
            try {
                // The local bundleIndex shadows the field, so the file name uses
                // GameView.bundleIndex for its first number; with that field at 0, id 0x00020003
                // reads entry 3 of "l0_2".
                int bundleIndex = id >>> 16;
                int itemIndex = id & 0xffff;
                loadResource((new StringBuffer()).append("l").append(GameView.bundleIndex).append("_").append(bundleIndex).toString());
                byte[] data = extractEntry(itemIndex);
                DataInputStream in = new DataInputStream(new
                        ByteArrayInputStream(data));
                // Each text entry is one readUTF record, a two-byte length followed by modified
                // UTF-8; any failure leaves text null.
                text = in.readUTF();
                in.close();
            } catch (Exception ignored) {
            }
        }
        return text;
    }

    /**
     * 清除缓存
     * @param flags 清除标志
     */
    public static void clearCacheFlags(int flags) {
        // Only bit 0x4 clears the cached bundle: flags 5 clears it, flags 3 does not.
        if ((flags & 0x4) != 0) {
            loadedName = null;
            resourceData = null;
        }
    }

    /**
     * 保存记录
     * @param name 记录名称
     * @param data 要保存的数据
     */
    public static void saveRecord(String name, byte[] data) {
        GameEngine.skipNextTiming();
        // While saves are disabled, nothing is written and the existing store is left as it is.
        if (saveDisabled) {
            return;
        }
        try {
            // The store is deleted first, so a successful save leaves a new store whose only
            // record has id 1, the one readRecord reads; deleting a missing store throws, and that
            // exception is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {
        }
        // Null data only deletes the store, so a later readRecord returns null.
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                try {
                    store.addRecord(data, 0, data.length);
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 获取屏幕高度（固定值）
     * @return 屏幕高度
     */
    public static int getScreenHeight() {
        // Fixed at 220 regardless of the canvas height, while getScreenWidth asks the canvas;
        // every layout in this class uses this value.
        return 220;
    }

    /**
     * 设置活动状态
     * @param active 是否活动
     */
    public static void setActive(boolean active) {
        // When the view becomes active, skipResume makes the next showNotify skip startApp once.
        // Once the view is current, showing it again would only hide and show it (and pause the
        // engine), so it is not shown again.
        if (active) {
            paused = false;
            if (Display.getDisplay(GameEngine.instance).getCurrent() != instance) {
                skipResume = true;
                GameEngine.show(instance);
            }
        } else {
            // Marks the view paused, so the next hideNotify does not pause the engine again.
            paused = true;
        }
    }

    /**
     * 处理按键按下事件
     * 根据不同的游戏状态执行相应的按键处理逻辑
     * @param keyCode 按键的键码值
     */
    protected void keyPressed(int keyCode) {
        // 退出确认界面
        if (DCCrashers.exitConfirmShown) {
            // On the exit prompt, the left soft key moves on to the more-games screen and the
            // right soft key just closes the prompt; no key here reaches the engine or keyStack.
            if (keyCode == -6) {
                DCCrashers.exitConfirmShown = false;
                DCCrashers.moreGamesShown = true;
            }
            if (keyCode == -7) {
                DCCrashers.exitConfirmShown = false;
            }
        }// 更多游戏界面
        else if (DCCrashers.moreGamesShown) {
            // 左软键 - 跳转到游戏频道
            if (keyCode == -6) {
                System.out.println("left");
                // The URL is opened through the MIDlet's platformRequest, and the engine's exiting
                // flag is set whether or not the request failed.
                try {
                    GameEngine.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameEngine.getInstance().exiting = true;
            }

            // 右软键
            if (keyCode == -7) {
                System.out.println("right");
                // The right soft key sets the exiting flag without opening anything.
                GameEngine.getInstance().exiting = true;
            }
        }// 访问游戏频道确认界面
        else if (DCCrashers.channelConfirmShown) {
            System.out.println("----------");
            // 左软键 - 访问游戏频道
            if (keyCode == -6) {
                try {
                    String url = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
                    GameEngine.instance.platformRequest(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("9999999999999");
                GameEngine.getInstance().exiting = true;
            }

            // 右软键 - 释放界面图片
            if (keyCode == -7) {
                // With the image dropped, paint loads it again the next time this prompt is shown.
                DCCrashers.loadingImage = null;
            }

            // 关闭确认界面
            DCCrashers.channelConfirmShown = false;
            // Any key closes this prompt, and returning here keeps that key off keyStack and away
            // from the engine.
            return;
        } else {
            // 处理游戏内正常操作的按键事件

            releaseKeys(3);

            // 更新按键计数
            keyTop++;

            // 动态扩展按键栈容量
            if (keyTop >= keyStack.length) {
                // The stack grows by one slot when full, so a stack of 5 becomes 6, with the old
                // keys copied in the same order.
                int[] oldStack = keyStack;
                keyStack = new int[oldStack.length + 1];
                System.arraycopy(oldStack, 0, keyStack, 0, oldStack.length); // 复制旧栈数据到新栈中
            }
            // The key stays on the stack until keyReleased removes it or releaseKeys(0) reports it
            // as released.
            keyStack[keyTop] = keyCode;

            // 处理软键
            // 左软键 - 执行左侧项目或默认操作
            if (keyCode == -6) {
                // A soft key sends the id of the item shown on its side, in mode 3, so the engine
                // receives an item id instead of a key code; with no item there, it gets the raw
                // -6 or -7.
                if (leftItem != -1) {
                    engine.handleInput(leftItem, 3); // 通知引擎执行左侧项目
                } else {
                    engine.handleInput(keyCode, 3); // 通知引擎处理原始按键
                }
            }// 右软键 - 执行右侧项目或默认操作
            else if (keyCode == -7) {
                if (rightItem != -1) {
                    engine.handleInput(rightItem, 3); // 通知引擎执行右侧项目
                } else {
                    engine.handleInput(keyCode, 3); // 通知引擎处理原始按键
                }
            } else {
                // 通用按键处理
                engine.handleInput(keyCode, 0); // 通知引擎处理普通按键
            }
        }
    }

    /**
     * 加载资源
     * @param name 资源名称
     * @return 是否加载成功
     */
    public static boolean loadResource(String name) {
        boolean success = false;
        // Only one bundle is cached, so a matching name is a hit, while alternating between two
        // bundles reloads each one every time.
        if (name.equals(loadedName)) {
            success = true;
        } else {
            GameEngine.skipNextTiming();
            // The cache is cleared before reading, so a failed load returns false and leaves no
            // stale bundle under the old name.
            loadedName = null;
            resourceData = null;
            try {
                switch (storageMode) {
                    case 0: {
                        // 从程序包资源读取，前4字节为总长度
                        resourceData = new byte[4];
                        InputStream in;
                        if ((in = instance.getClass().getResourceAsStream(name)) != null) {
                            in.read(resourceData, 0, 4);
                            // The stored length covers the whole file, including its own four
                            // bytes, and reading resumes at offset 4 of the new array, so offsets
                            // inside the file equal array positions.
                            int size = readInt(0);
                            int read = 4;
                            resourceData = new byte[size];
                            while (read < size) {
                                // read may return fewer bytes than asked for, so it is repeated
                                // until size bytes are in place.
                                read += in.read(resourceData, read, size - read);
                            }
                            in.close();
                            loadedName = name;
                            success = true;
                        }
                        break;
                    }

                    // Any storageMode other than 0 loads nothing and returns false.
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
        }
        return success;
    }

    /**
     * 提取条目
     * 偏移4处为条目数，偏移8起为各条目的起始偏移表
     * @param index 条目索引
     * @return 条目数据
     */
    private static byte[] extractEntry(int index) {
        int totalSize = resourceData.length;
        int count = readInt(4);
        // Entry i starts at the int stored at 8 + 4i and ends at the next entry's start, or at the
        // end of the data for the last entry; with count 3, starts 20, 50 and 90, and a 120-byte
        // bundle, entry 1 is bytes 50 to 89 and entry 2 is the 30 bytes from 90.
        int offs = readInt((index + 2) * 4);
        int size;
        if (index == count - 1) {
            size = totalSize - offs;
        } else {
            size = readInt((index + 2) * 4 + 4) - offs;
        }
        byte[] entryData = new byte[size];
        // The entry is copied out, so callers can keep it after another bundle replaces the cache.
        System.arraycopy(resourceData, offs, entryData, 0, size);
        return entryData;
    }


    /**
     * 显示通知
     */
    protected void showNotify() {
        // The one-shot flag set by setActive suppresses startApp for the show that setActive
        // itself triggered; later shows resume the engine and swallow any throwable.
        if (skipResume) {
            skipResume = false;
        } else {
            try {
                engine.startApp();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 将按键代码映射为数字键
     * @param keyCode 按钮或按键代码
     * @return 按键值，无法映射时返回0
     */
    public static int mapKey(int keyCode) {
        // Digit, star and pound codes pass through unchanged.
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        } else {
            int action = 0;
            try {
                // Other keys are mapped through their game action to the matching digit of a phone
                // keypad: FIRE becomes KEY_NUM5, UP KEY_NUM2, DOWN KEY_NUM8, LEFT KEY_NUM4 and
                // RIGHT KEY_NUM6.
                action = instance.getGameAction(keyCode);
            } catch (Exception ignored) {
            }
            if (action != 0) {
                int translated = 0;
                if (action == FIRE) {
                    translated = KEY_NUM5;
                } else if (action == UP) {
                    translated = KEY_NUM2;
                } else if (action == DOWN) {
                    translated = KEY_NUM8;
                } else if (action == LEFT) {
                    translated = KEY_NUM4;
                } else if (action == RIGHT) {
                    translated = KEY_NUM6;
                }
                // A game action without a mapping here, such as GAME_A, returns 0, as an unmapped
                // key does.
                return translated;
            } else {
                return 0;
            }
        }
    }


    /**
     * 播放更新
     * @param player 播放器
     * @param event 事件
     * @param data 数据
     */
    public void playerUpdate(Player player, String event, Object data) {

    }

    /**
     * 停止音效
     */
    public static void stopSound() {
        if (player != null) {
            try {
                // Closing releases the player, and the field is then cleared so playSound's search
                // loop starts with no player.
                player.close();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    /**
     * 播放音效：资源"/<id><扩展名>"，按mimeTypes的顺序取第一个存在的格式
     * @param id 音效ID
     * @param loops 播放次数，-1为循环，0按1次
     */
    public static void playSound(int id, int loops) {
        if (!soundOn) {
            return;
        }
        // Any current sound is stopped first; the loop condition player == null depends on this.
        stopSound();
        for (int i = 0; i < mimeTypes.length && player == null; i++) {
            // Looks for "/<id>" with each extension in turn: id 3 tries /3.mid, /3.wav, /3.amr and
            // /3.mp3, and plays the first one that exists and starts without error.
            InputStream in = instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(id).append(fileExtensions[i]).toString());
            if (in != null) {
                try {
                    player = Manager.createPlayer(in, mimeTypes[i]);
                    player.addPlayerListener(instance);
                    // setLoopCount rejects 0, so 0 is turned into a single play; -1 loops until
                    // stopSound closes the player.
                    player.setLoopCount(loops == 0 ? 1 : loops);
                    player.start();
                } catch (Exception ignored) {
                    player = null;
                }
            }
        }
    }

    /**
     * 保存记录
     * @param name 记录名称
     * @param data 要保存的数据
     * @param mode 保存模式，为1时即使禁用保存也会写入
     */
    public static void saveRecordWithMode(String name, byte[] data, int mode) {
        GameEngine.skipNextTiming();
        // Mode 1 writes even while saves are disabled; any other mode follows the same rules as
        // saveRecord.
        if (saveDisabled && mode != 1) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {
        }
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 打开输入流
     * @param id 输入ID
     * @return 输入流
     */
    public static DataInputStream openStream(int id) {
        if (id != -1) {
            // The stream reads the entry copy made by extractEntry, so reading it leaves the
            // cached bundle untouched.
            return new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
        } else {
            return null;
        }
    }

    /**
     * 获取配置
     * @return 配置
     */
    public static Config getConfig() {
        // Created on the first call and shared by every later call.
        if (config == null) {
            config = new DefaultConfig();
        }
        return config;
    }
}
