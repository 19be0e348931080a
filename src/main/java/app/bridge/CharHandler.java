package app.bridge;

// Callback for a pressed key: its key code and character.
public interface CharHandler
{
    void onKeyPressed(Long keyCode, char ch);
}
