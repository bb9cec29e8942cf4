/* Stand-in for the native SharedMemory.dll (Windows file mappings), over POSIX shared memory, so
   that phl.lib.memory.sharedMemory.SharedMemory runs on Linux. It exports only the calls that
   class makes. A handle is the index + 1 of a mapping this process holds in slots. */
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#define OK 0
#define ERROR_CREATING_MAPPING_OBJECT -1
#define ERROR_OPENING_MAPPING_OBJECT -2
#define ERROR_MAPPING_VIEW_FILE -3
#define SLOTS 64

typedef struct { char name[256]; char *view; size_t size; } Mapping;

static Mapping slots[SLOTS];

/* Opens the named mapping, or creates it with size bytes, and maps its view into m. */
static int map(const char *name, int create, int size, Mapping *m) {
    struct stat st;
    int fd;
    snprintf(m->name, sizeof m->name, "/%s", name);
    fd = shm_open(m->name, create ? O_RDWR | O_CREAT : O_RDWR, 0600);
    if (fd < 0) return create ? ERROR_CREATING_MAPPING_OBJECT : ERROR_OPENING_MAPPING_OBJECT;
    if ((create && ftruncate(fd, size) != 0) || fstat(fd, &st) != 0) {
        close(fd);
        return ERROR_CREATING_MAPPING_OBJECT;
    }
    m->size = st.st_size;
    m->view = mmap(NULL, m->size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
    close(fd);
    if (m->view == MAP_FAILED) {
        m->view = NULL;
        return ERROR_MAPPING_VIEW_FILE;
    }
    return OK;
}

static int freeSlot(void) {
    int i = 0;
    while (i < SLOTS && slots[i].view) i++;
    return i;
}

static Mapping *slot(int handle) {
    return handle > 0 && handle <= SLOTS && slots[handle - 1].view ? &slots[handle - 1] : NULL;
}

/* Writes at most the mapping's size, and a zero byte after the text where there is room. */
static void put(Mapping *m, const char *contents, int size) {
    size_t n = (size_t) size < m->size ? (size_t) size : m->size;
    memcpy(m->view, contents, n);
    if (n < m->size) m->view[n] = 0;
}

int SharedMemory_StartSharingA(const char *filename, int filesize, int *result) {
    int i = freeSlot();
    *result = i < SLOTS ? map(filename, 1, filesize, &slots[i]) : ERROR_CREATING_MAPPING_OBJECT;
    return *result == OK ? i + 1 : 0;
}

int SharedMemory_ShareToHandle(int hMapFile, const char *contents, int size) {
    Mapping *m = slot(hMapFile);
    if (!m) return ERROR_OPENING_MAPPING_OBJECT;
    put(m, contents, size);
    return OK;
}

int SharedMemory_StopSharing(int hMapFile) {
    Mapping *m = slot(hMapFile);
    if (!m) return ERROR_OPENING_MAPPING_OBJECT;
    munmap(m->view, m->size);
    m->view = NULL;
    shm_unlink(m->name);
    return OK;
}

int SharedMemory_GetHandleA(const char *filename) {
    int i = freeSlot();
    return i < SLOTS && map(filename, 0, 0, &slots[i]) == OK ? i + 1 : 0;
}

int SharedMemory_ShareA(const char *filename, const char *contents, int size) {
    Mapping m;
    int result = map(filename, 0, 0, &m);
    if (result == OK) {
        put(&m, contents, size);
        munmap(m.view, m.size);
    }
    return result;
}

int SharedMemory_ReadA(const char *filename, char *buffer, int buffer_size) {
    Mapping m;
    int result = map(filename, 0, 0, &m);
    if (result == OK) {
        memcpy(buffer, m.view, (size_t) buffer_size < m.size ? (size_t) buffer_size : m.size);
        munmap(m.view, m.size);
    }
    return result;
}
