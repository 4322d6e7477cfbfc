/*
 * Stand-in for the maker's native engine library libchess (not available): a small JNI library
 * for com.galnono.android.game.chess.inter.NativeChessGames that hands the app's commands to
 * Debian's stockfish (/usr/games/stockfish, or the program named by the STOCKFISH variable)
 * through pipes.
 *   ucciEngineInit(n)          starts stockfish with n threads.
 *   "position fen ... [moves]" is passed on; answers the engine's FEN of that position ("d").
 *   "go depth N"               answers "bestmove m1 m2 ..." once the search ends: the engine's
 *                              move, then the first move of each other MultiPV line of the
 *                              deepest depth reached; "nobestmove" when there is no legal move.
 *   anything else              ("stop", "ucinewgame", "setoption ...") is passed on; answers "".
 * A search holds io_lock while it reads; "stop" only takes write_lock, so it never waits for it.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/wait.h>

#define MAX_PV 16

static pthread_mutex_t write_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t io_lock = PTHREAD_MUTEX_INITIALIZER;
static int to_engine = -1;
static FILE *from_engine;
static pid_t engine_pid;
static char *line;
static size_t line_cap;

extern char **environ;

static void send_line(const char *s) {
    pthread_mutex_lock(&write_lock);
    if (to_engine >= 0) {
        size_t n = strlen(s);
        if (write(to_engine, s, n) != (ssize_t) n || write(to_engine, "\n", 1) != 1) {
            close(to_engine);
            to_engine = -1;
        }
    }
    pthread_mutex_unlock(&write_lock);
}

/* Next line from the engine without its newline, or NULL once the engine has gone. */
static char *read_line(void) {
    ssize_t n;
    if (!from_engine || (n = getline(&line, &line_cap, from_engine)) < 0)
        return NULL;
    while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r'))
        line[--n] = 0;
    return line;
}

static int read_until(const char *prefix) {
    char *s;
    while ((s = read_line()) != NULL)
        if (strncmp(s, prefix, strlen(prefix)) == 0)
            return 1;
    return 0;
}

/* Caller holds io_lock. */
static void stop_process(void) {
    pthread_mutex_lock(&write_lock);
    if (to_engine >= 0)
        close(to_engine);
    to_engine = -1;
    pthread_mutex_unlock(&write_lock);
    if (from_engine)
        fclose(from_engine);
    from_engine = NULL;
    if (engine_pid > 0)
        waitpid(engine_pid, NULL, 0);
    engine_pid = 0;
}

/* Caller holds io_lock. */
static int start_process(void) {
    int in[2], out[2];
    const char *path = getenv("STOCKFISH");
    char *argv[2];
    posix_spawn_file_actions_t fa;

    if (from_engine)
        return 1;
    if (!path || !*path)
        path = "/usr/games/stockfish";
    if (pipe2(in, O_CLOEXEC) != 0)
        return 0;
    if (pipe2(out, O_CLOEXEC) != 0) {
        close(in[0]);
        close(in[1]);
        return 0;
    }
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, in[0], 0);
    posix_spawn_file_actions_adddup2(&fa, out[1], 1);
    argv[0] = (char *) path;
    argv[1] = NULL;
    int rc = posix_spawnp(&engine_pid, path, &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(in[0]);
    close(out[1]);
    if (rc != 0) {
        close(in[1]);
        close(out[0]);
        engine_pid = 0;
        return 0;
    }
    pthread_mutex_lock(&write_lock);
    to_engine = in[1];
    pthread_mutex_unlock(&write_lock);
    from_engine = fdopen(out[0], "r");
    send_line("uci");
    if (!read_until("uciok")) {
        stop_process();
        return 0;
    }
    return 1;
}

/* Reads a search's output up to "bestmove" and writes the answer into buf. */
static void read_search(char *buf, size_t size) {
    char moves[MAX_PV][8] = {{0}};
    int depth = -1, count = 0;
    char *s;

    buf[0] = 0;
    while ((s = read_line()) != NULL) {
        if (strncmp(s, "info ", 5) == 0) {
            char *d = strstr(s, " depth "), *k = strstr(s, " multipv "), *pv = strstr(s, " pv ");
            if (!d || !k || !pv || strstr(s, "bound "))
                continue;
            int dv = atoi(d + 7), kv = atoi(k + 9);
            if (kv < 1 || kv > MAX_PV || dv < depth)
                continue;
            if (dv > depth) {
                memset(moves, 0, sizeof moves);
                depth = dv;
                count = 0;
            }
            sscanf(pv + 4, "%7s", moves[kv - 1]);
            if (kv > count)
                count = kv;
        } else if (strncmp(s, "bestmove ", 9) == 0) {
            char best[8] = "";
            sscanf(s + 9, "%7s", best);
            if (strcmp(best, "(none)") == 0 || !best[0]) {
                snprintf(buf, size, "nobestmove");
                return;
            }
            snprintf(buf, size, "bestmove %s", best);
            for (int i = 0; i < count; i++)
                if (moves[i][0] && strcmp(moves[i], best) != 0) {
                    strncat(buf, " ", size - strlen(buf) - 1);
                    strncat(buf, moves[i], size - strlen(buf) - 1);
                }
            return;
        }
    }
}

JNIEXPORT void JNICALL
Java_com_galnono_android_game_chess_inter_NativeChessGames_ucciEngineInit(JNIEnv *env, jclass cls, jint cores) {
    char cmd[64];
    pthread_mutex_lock(&io_lock);
    if (start_process()) {
        snprintf(cmd, sizeof cmd, "setoption name Threads value %d", cores > 0 ? (int) cores : 1);
        send_line(cmd);
        send_line("isready");
        read_until("readyok");
    }
    pthread_mutex_unlock(&io_lock);
}

JNIEXPORT jstring JNICALL
Java_com_galnono_android_game_chess_inter_NativeChessGames_ucciSetCommand(JNIEnv *env, jclass cls, jstring jcmd) {
    const char *cmd = (*env)->GetStringUTFChars(env, jcmd, NULL);
    char answer[512] = "";
    int ok = 1;

    if (!cmd)
        return NULL;
    if (strncmp(cmd, "position ", 9) == 0 || strncmp(cmd, "go", 2) == 0) {
        pthread_mutex_lock(&io_lock);
        ok = start_process();
        if (ok && cmd[0] == 'p') {
            send_line(cmd);
            send_line("d");
            send_line("isready");
            char *s;
            while ((s = read_line()) != NULL && strcmp(s, "readyok") != 0)
                if (strncmp(s, "Fen: ", 5) == 0)
                    snprintf(answer, sizeof answer, "%s", s + 5);
            ok = s != NULL && answer[0];
            if (!s)
                stop_process();
        } else if (ok) {
            send_line(cmd);
            read_search(answer, sizeof answer);
            if (!(ok = answer[0] != 0))
                stop_process();
        }
        pthread_mutex_unlock(&io_lock);
    } else {
        send_line(cmd);
    }
    (*env)->ReleaseStringUTFChars(env, jcmd, cmd);
    return ok ? (*env)->NewStringUTF(env, answer) : NULL;
}
