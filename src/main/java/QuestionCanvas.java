/*
 * Runs a multiple-choice quiz on a canvas: load parses a question stream, records the mode and
 * shows the first question. keyPressed turns number keys into answers and arrow, star or pound
 * keys into scrolling, while checkAnswer scores according to the mode and either moves on through
 * showQuestion or ends through showGameOver. paint draws everything into a double-height offscreen
 * image and shows a slice viewHeight tall, shifted by scrollOffset. showMessage and showGameOver
 * block the calling thread while their message is on screen.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class QuestionCanvas extends Canvas {
    private TriviaKing game;
    /**
     * Starts true so keys are ignored until load clears it, and showGameOver sets it again to stop
     * input.
     */
    private boolean finished = true;
    private boolean soundEnabled = true;

    private int softkeyHeight = 1;
    private Image offscreenBuffer;
    private Image background;
    private Image scoreIcon;
    private Image fontImage;
    private Image winImage;
    /**
     * Question text uses italicFont; the header, choices and messages use boldFont.
     */
    private Font boldFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font italicFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_ITALIC, Font.SIZE_SMALL);
    /**
     * One bold line plus a 1-pixel gap; it also spaces the italic question lines and sets the
     * scroll step.
     */
    private int lineHeight = boldFont.getHeight() + 1;
    private String message;
    // Header (score area)
    private int headerHeight;
    private int score;
    // Scrolling values
    private LineBreaker textWrapper = new LineBreaker();
    /**
     * Zero or negative: the y at which the buffer is drawn, so -24 shows content from 24 pixels
     * down.
     */
    private int scrollOffset = 0;
    /**
     * Rebuilt on every paint by drawContent; keyPressed scrolls against the value from the most
     * recent paint.
     */
    private int contentHeight;
    private int viewHeight = 0;
    private int scrollStep = lineHeight;

    // Game info
    private String mode;
    private Question currentQuestion;
    private int questionIndex;
    private Vector questions = new Vector(14);

    /**
     * correctAnswer holds the text of one choice with its "T=" prefix removed, and checkAnswer
     * stores the chosen text in givenAnswer. isCorrect therefore needs an exact string match.
     */
    private class Question {
        String text;
        String correctAnswer;
        String givenAnswer;
        int points = 1;
        String[] choices;

        public boolean isCorrect() {
            return correctAnswer.equals(givenAnswer);
        }
    }

    public QuestionCanvas(TriviaKing game) {
        this.game = game;
        try {
            // Devices whose key -50 is named "PTT" reserve 11 pixels at the bottom; others reserve
            // 1. Any exception keeps the default of 1.
            softkeyHeight = "PTT".equals(getKeyName(-50)) ? 11 : 1;
        }
        catch (Throwable exc) {}
        viewHeight = getHeight() - softkeyHeight;
        // Create a buffer twice the height of the screen. The score and progress areas
        // will be on the top and the game board will go on the rest.
        offscreenBuffer = Image.createImage(getWidth(), getHeight() * 2);

        try {
            background = Image.createImage("/bg.png");
        }
        catch (Throwable exc) {}
        try {
            scoreIcon = Image.createImage(getHeight() < 90 ? "/score_sm.png" : "/score.png");
        }
        catch (Throwable exc) {}
        try {
            fontImage = Image.createImage("/font.png");
        }
        catch (Throwable exc) {}

        // The header is as tall as the score icon or one text line, whichever is larger, plus one
        // pixel.
        headerHeight = Math.max(scoreIcon.getHeight(), lineHeight) + 1;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void playCorrectSound() {
        if (!soundEnabled) {
            return;
        }
        AlertType.CONFIRMATION.playSound(Display.getDisplay(game));
    }

    public void playWrongSound() {
        if (!soundEnabled) {
            return;
        }
        AlertType.WARNING.playSound(Display.getDisplay(game));
    }

    /**
     * Expects a first line holding the mode, then one question per line in the form
     * points|text|choice|...|T=correct. The line after the header "1|Capital?|Rome|T=Paris" gives
     * 1 point and choices Rome and Paris, with Paris correct.
     */
    public void load(InputStream in) {
        // Reset game values
        score = 0;
        finished = false;
        winImage = null;

        this.message = null;
        questionIndex = 0;
        questions.removeAllElements();
        LineReader reader = null;
        try {
            reader = new LineReader(new InputStreamReader(in));
            Tokenizer tokenizer = new Tokenizer();
            // Get game mode
            mode = reader.readLine();
            String line;
            // Reading stops at the end of the stream or at the first empty line.
            while ((line = reader.readLine()) != null && line.length() != 0) {
                tokenizer.start(line, "|");
                Question question = new Question();
                question.points = Integer.parseInt(tokenizer.nextToken());
                question.text = tokenizer.nextToken();
                // Sized from countTokens after the points and text have been taken, so the
                // remaining tokens become the choices.
                question.choices = new String[tokenizer.countTokens()];
                for (int i = 0; i < question.choices.length; i++) {
                    line = tokenizer.nextToken();
                    // The "T=" marker is stripped before storing, so the shown choice and
                    // correctAnswer are the same string.
                    if (line.startsWith("T=")) {
                        line = line.substring(2);
                        question.correctAnswer = line;
                    }
                    question.choices[i] = line;
                }
                questions.addElement(question);
            }

            // Only category mode shuffles; stakes keeps the file order.
            if (mode.toLowerCase().equals("category")) {
                // Randomize the questions on the board
                MiscUtils.shuffle(questions);
            }

            showQuestion(questionIndex);
        }
        catch (Throwable exc) {
            // Any parse or read error, such as a non-numeric points field, shows a localized alert
            // that stays until dismissed.
            exc.printStackTrace();
            Alert alert = new Alert(TriviaKing.strings.getString("error.title"), TriviaKing.strings.getString("error.text") + ": " + exc, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(game).setCurrent(alert);
        }
        finally {
            try {
                reader.close();
            }
            catch (Exception exc1) {}
        }
    }


    /**
     * Composes the full frame in the offscreen image, then clips to the view height and draws it
     * at scrollOffset, so only the scrolled window shows.
     */
    public void paint(Graphics graphics) {
        Graphics off = offscreenBuffer.getGraphics();
        off.setFont(boldFont);
        // Draw the background tiles
        drawBackground(off);
        drawContent(off);

        // Show the content range in a box
        off.setColor(0);
        // The outline covers at least the visible height, or the whole content when that is
        // taller.
        off.drawRect(0, 0, getWidth() - 1, Math.max(viewHeight, contentHeight) - 1);

        // Now cut out a screen-sized portion of the buffer to show.
        graphics.setClip(0, 0, getWidth(), viewHeight);
        graphics.drawImage(offscreenBuffer, 0, scrollOffset, Graphics.LEFT | Graphics.TOP);
    }

    private void drawBackground(Graphics graphics) {
        if (background != null) {
            // Tile the background
            for (int x = 0; x < getWidth(); x += background.getWidth()) {
                // Tiles down the whole double-height buffer so scrolled-in areas have a background
                // too.
                for (int y = 0; y < offscreenBuffer.getHeight(); y += background.getHeight()) {
                    graphics.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        else {
            graphics.setColor(50, 50, 150);
            graphics.fillRect(0, 0, getWidth(), offscreenBuffer.getHeight());
        }
    }

    private void drawContent(Graphics graphics) {
        // Check if game is won.
        if (winImage != null) {
            graphics.setColor(50, 50, 150);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(winImage, getWidth() / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            // Reset content height to the bottom of the win image.
            contentHeight = (viewHeight / 2) + (winImage.getHeight() / 2);
            return;
        }

        // Draw the top part of the screen (ie. the header)
        graphics.setColor(64, 255, 255);
        graphics.fillRect(1, 1, getWidth() - 2, headerHeight);
        graphics.drawImage(scoreIcon, 1, 1, Graphics.LEFT | Graphics.TOP);

        // Each score digit is drawn from fontImage through a 6x7 clip. Subtracting 48 ('0') gives
        // the digit, and shifting the image left by num*6 puts column num*6 inside the clip. For
        // score 37, '3' shows columns 18-23 at the first slot and '7' shows columns 42-47 at the
        // next.
        String score = Integer.toString(this.score);
        for (int i = 0; i < score.length(); i++) {
            int num = score.charAt(i) - 48;
            graphics.setClip(scoreIcon.getWidth() + 5 + (i * 6), 2, 6, 7);
            graphics.drawImage(fontImage, scoreIcon.getWidth() + 5 + (i * 6) - (num * 6), 2, Graphics.LEFT | Graphics.TOP);
        }
        // Restores the full clip after the per-digit clips, so later drawing is not cut off.
        graphics.setClip(0, 0, getWidth(), offscreenBuffer.getHeight());
        graphics.setColor(0);
        graphics.drawString((questionIndex + 1) + "/" + questions.size(), getWidth() - 2, 1, Graphics.RIGHT | Graphics.TOP);

        // Now draw the question
        graphics.setFont(italicFont);
        graphics.setColor(255, 255, 255);

        // The loop treats each value above -1 from nextLine as the end index of the next wrapped
        // line, drawing the text from the previous end up to it.
        textWrapper.init(graphics.getFont(), currentQuestion.text, getWidth() - 4);
        int lastIndex = 0;
        // contentHeight works as the running y while drawing and ends as the bottom of the
        // content: 1 for the border, then the header, then a 2-pixel gap.
        contentHeight = 1 + headerHeight + 2;
        int index = textWrapper.nextLine();
        while (index > -1) {
            graphics.drawString(currentQuestion.text.substring(lastIndex, index), getWidth() / 2, contentHeight, Graphics.HCENTER | Graphics.TOP);
            contentHeight += lineHeight;
            lastIndex = index;
            index = textWrapper.nextLine();
        }

        // Now draw the choices
        graphics.setFont(boldFont);
        contentHeight += 3;

        for (int i = 0; i < currentQuestion.choices.length; i++) {
            String s = (i + 1) + ". " + currentQuestion.choices[i];

            textWrapper.init(graphics.getFont(), s, getWidth() - 4);
            lastIndex = 0;
            index = textWrapper.nextLine();
            while (index > -1) {
                graphics.drawString(s.substring(lastIndex, index), 2, contentHeight, Graphics.LEFT | Graphics.TOP);
                contentHeight += lineHeight;
                lastIndex = index;
                index = textWrapper.nextLine();
            }
        }

        // Draw any messages to the user
        if (this.message != null) {
            // Subtracting scrollOffset keeps the box centred in the visible window rather than in
            // the buffer. A dark box offset by 2 pixels sits under a white one as a shadow.
            int messageWidth = boldFont.stringWidth(this.message);

            graphics.setColor(32, 32, 32);
            graphics.fillRoundRect(getWidth() / 2 - messageWidth / 2 - 1, viewHeight / 2 - scrollOffset - graphics.getFont().getHeight() / 2 - 1, messageWidth + 6, graphics.getFont().getHeight() + 6, 4, 4);
            graphics.setColor(255, 255, 255);
            graphics.fillRoundRect(getWidth() / 2 - messageWidth / 2 - 3, viewHeight / 2 - scrollOffset - graphics.getFont().getHeight() / 2 - 3, messageWidth + 6, graphics.getFont().getHeight() + 6, 4, 4);
            graphics.setColor(0);
            graphics.drawString(this.message, getWidth() / 2, viewHeight / 2 - scrollOffset - graphics.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * serviceRepaints forces the message onto the screen before the 1-second sleep. The finally
     * block clears it and repaints even if the sleep is interrupted.
     */
    private void showMessage(String message) {
        this.message = message;
        repaint();
        serviceRepaints();

        try {
            Thread.sleep(1000L);
        }
        catch (Throwable exc) {}
        finally {
            this.message = null;
            repaint();
            serviceRepaints();
        }
    }

    protected void keyPressed(int keycode) {
        if (finished) {
            return;
        }

        // Keys 1 to 5 choose choices 0 to 4; the length checks ignore keys beyond the number of
        // choices.
        if (keycode == Canvas.KEY_NUM1 && currentQuestion.choices.length > 0) {
            checkAnswer(currentQuestion.choices[0]);
        }
        else if (keycode == Canvas.KEY_NUM2 && currentQuestion.choices.length > 1) {
            checkAnswer(currentQuestion.choices[1]);
        }
        else if (keycode == Canvas.KEY_NUM3 && currentQuestion.choices.length > 2) {
            checkAnswer(currentQuestion.choices[2]);
        }
        else if (keycode == Canvas.KEY_NUM4 && currentQuestion.choices.length > 3) {
            checkAnswer(currentQuestion.choices[3]);
        }
        else if (keycode == Canvas.KEY_NUM5 && currentQuestion.choices.length > 4) {
            checkAnswer(currentQuestion.choices[4]);
        }
        else if (getGameAction(keycode) == Canvas.UP || keycode == Canvas.KEY_STAR) {
            // Moves up by at most one step and never above 0; from -30 with a step of 12 it goes
            // to -18.
            if (scrollOffset < 0) {
                int increment = Math.min(scrollStep, - scrollOffset);
                scrollOffset += increment;
            }
        }
        else if (getGameAction(keycode) == Canvas.DOWN || keycode == Canvas.KEY_POUND) {
            // Scrolls only while the content bottom lies below the view, by at most the remaining
            // overflow. With contentHeight 200, viewHeight 150 and a step of 12, the offset goes
            // 0, -12, ..., -48, then -50.
            if (contentHeight + scrollOffset > viewHeight) {
                int increment = Math.min(scrollStep, (contentHeight + scrollOffset) - viewHeight);
                scrollOffset -= increment;
            }
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Sets the game-over message and leaves it on screen, then holds the thread for 2.5 seconds.
     * finished stays true until the next load.
     */
    private void showGameOver() {
        finished = true;
        scrollOffset = 0;
        this.message = TriviaKing.strings.getString("gameover.title");
        repaint();
        serviceRepaints();

        try {
            Thread.sleep(2500L);
        }
        catch (Throwable exc) {}
    }

    private void checkAnswer(String answer) {
        currentQuestion.givenAnswer = answer;
        if (mode.toLowerCase().equals("stakes")) {
            if (currentQuestion.isCorrect()) {
                // In stakes mode the score is replaced by the current question's points rather
                // than added to. A wrong answer ends the game at once.
                score = currentQuestion.points;
                playCorrectSound();
                showMessage(TriviaKing.strings.getString("correctMessage.title"));

                // If player answer last question correctly then game won.
                if (questionIndex == questions.size() - 1) {
                    try {
                        winImage = Image.createImage("/win.png");
                    }
                    catch (Throwable exc) {}
                    showGameOver();
                }
                else {
                    showQuestion(++questionIndex);
                }
            }
            else {
                playWrongSound();
                showMessage(TriviaKing.strings.getString("incorrectMessage.title"));
                showGameOver();
            }
        }
        else if (mode.toLowerCase().equals("category")) {
            if (currentQuestion.isCorrect()) {
                // Category mode adds the points for correct answers and moves on after every
                // answer, ending after the last question.
                score += currentQuestion.points;
                playCorrectSound();
                showMessage(TriviaKing.strings.getString("correctMessage.title"));
            }
            else {
                playWrongSound();
                showMessage(TriviaKing.strings.getString("incorrectMessage.title"));
            }
            if (questionIndex == questions.size() - 1) {
                showGameOver();
            }
            else {
                showQuestion(++questionIndex);
            }
        }
    }

    private void showQuestion(int index) {
        // Scrolling resets to the top for each new question.
        scrollOffset = 0;
        currentQuestion = (Question)questions.elementAt(index);

        // For questions worth more than 1 point, the localized "question.points" text is shown
        // with "{0}" replaced by the value, so 5 points puts "5" in place of "{0}".
        if (currentQuestion.points > 1) {
            showMessage(MiscUtils.replaceAll(TriviaKing.strings.getString("question.points"), "{0}", Integer.toString(currentQuestion.points)));
        }
    }
}
