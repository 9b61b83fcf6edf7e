/*
 * Registers or removes a login autostart entry that starts the currently running executable with
 * `--recording-daemon`. The OS name, read once, decides between a CMD file in the Windows Startup
 * folder and a `.desktop` file in `~/.config/autostart`. `setEnabled` routes to install or remove,
 * and `isInstalled` only checks whether that file exists.
 */
package com.galrolin.iptv

import java.io.File

/**
 * Legt den Aufnahme-Daemon autostart-bereit: er startet beim Anmelden GANZ OHNE
 * UI/Fenster mit `--recording-daemon`
 *  - Windows: `…\Startup\galrolin-recording-daemon.cmd`
 *  - sonst:   `~/.config/autostart/galrolin-recording-daemon.desktop`
 */
object DaemonAutostart {

    /**
     * Evaluated once when the object is first used. Any OS name containing "win" in any case takes
     * the Windows path; every other OS uses the Linux layout.
     */
    private val isWindows = System.getProperty("os.name").lowercase().contains("win")

    fun setEnabled(enabled: Boolean) = if (enabled) install() else remove()

    /**
     * Only existence counts, so an entry that points to an older executable path still reports as
     * installed.
     */
    fun isInstalled(): Boolean =
        if (isWindows) startupCmd().exists() else desktopFile().exists()

    /** Pfad des laufenden Launchers. */
    private fun currentExecutable(): String? = ProcessHandle.current().info().command().orElse(null)

    private fun install() {
        if (isWindows) winInstall() else linuxInstall()
    }

    /**
     * The Boolean from `delete` is discarded, so removing an entry that is already absent does
     * nothing.
     */
    private fun remove() {
        if (isWindows) startupCmd().delete() else desktopFile().delete()
    }

    // ── Windows ──────────────────────────────────────────────────────────────
    private fun winStartupDir(): File? =
        System.getenv("APPDATA")?.let { File(it, "Microsoft/Windows/Start Menu/Programs/Startup") }

    /**
     * Falls back to `user.home` when `APPDATA` is unset, so `isInstalled` and `remove` always get
     * a path; `winInstall` returns early in that case and never writes there.
     */
    private fun startupCmd(): File =
        File(winStartupDir() ?: File(System.getProperty("user.home"), "AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup"),
            "galrolin-recording-daemon.cmd")

    private fun winInstall() {
        // Without a known launcher path, install silently writes nothing.
        val exe = currentExecutable() ?: return
        val d = winStartupDir() ?: return
        if (!d.exists()) d.mkdirs()
        // CRLF: klassische CMD-Datei.
        startupCmd().writeText("\"$exe\" --recording-daemon\r\n")
    }

    // ── Linux ────────────────────────────────────────────────────────────────
    private fun autostartDir(): File = File(System.getProperty("user.home"), ".config/autostart")

    private fun desktopFile(): File = File(autostartDir(), "galrolin-recording-daemon.desktop")

    private fun linuxInstall() {
        val exe = currentExecutable() ?: return
        val d = autostartDir()
        if (!d.exists()) d.mkdirs()
        // Overwrites any existing entry, so enabling again refreshes the executable path.
        desktopFile().writeText(
            "[Desktop Entry]\n" +
            "Type=Application\n" +
            "Name=Galrolin Aufnahme-Daemon\n" +
            "Comment=Startet geplante Aufnahmen auch ohne die Player-App\n" +
            "Exec=$exe --recording-daemon\n" +
            "Terminal=false\n" +
            "X-GNOME-Autostart-enabled=true\n"
        )
    }
}
