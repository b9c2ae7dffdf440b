# Shared code of the Windows stand-ins in this folder: Windows command-line parsing, the state files
# (registry keys, services) under $WINSTUB_HOME (default ./winstub), and this machine's process list.
import contextlib, fcntl, json, os, re, shutil, signal, sys

HOME = os.environ.get('WINSTUB_HOME', 'winstub')
HIVES = {'HKLM': 'HKEY_LOCAL_MACHINE', 'HKCU': 'HKEY_CURRENT_USER', 'HKCR': 'HKEY_CLASSES_ROOT',
         'HKU': 'HKEY_USERS', 'HKCC': 'HKEY_CURRENT_CONFIG'}
NOT_FOUND = 'ERROR: The system was unable to find the specified registry key or value.'


def split(line, raw=False):
    """A Windows command line to argv (CommandLineToArgvW): blanks separate, double quotes group and
    are removed, backslashes are literal except right before a double quote. With raw, each argument
    as it stands in the line, quotes kept."""
    args, cur, quoted, start, i = [], '', False, None, 0
    while i < len(line):
        c = line[i]
        if c in ' \t' and not quoted:
            if start is not None:
                args.append(line[start:i] if raw else cur)
            cur, start, i = '', None, i + 1
            continue
        start = i if start is None else start
        if c == '\\':
            n = len(line[i:]) - len(line[i:].lstrip('\\'))
            i += n
            if line[i:i + 1] == '"':
                cur += '\\' * (n // 2) + ('"' if n % 2 else '')
                i += n % 2
            else:
                cur += '\\' * n
            continue
        if c == '"':
            quoted = not quoted
        else:
            cur += c
        i += 1
    return args + [line[start:] if raw else cur] if start is not None else args


def join(argv):
    """argv back to one Windows command line, quoting as Java's ProcessBuilder does on Windows: an
    argument with a blank and no quote is wrapped in quotes. Pieces split at blanks by
    Runtime.exec(String) come back as the line they were."""
    return ' '.join('"%s"' % re.sub(r'(\\*)$', r'\1\1', a) if re.search(r'\s', a) and '"' not in a or a == ''
                    else a for a in argv)


def args():
    """This program's arguments as the Windows program would parse its command line."""
    return split(join(sys.argv[1:]))


def say(*lines, err=False):
    (sys.stderr if err else sys.stdout).write(''.join(l + '\r\n' for l in lines))


def local(path):
    """The file a Windows path names here, as the Java code makes it: "C:\\a\\b" is one name in the working
    folder, and new File("C:\\a", "b") is "C:\\a/b"; so the first existing of the path with its last
    backslashes read as folder separators, letter case ignored as on Windows; else the path as written."""
    parts = path.split('\\')
    for i in range(len(parts), 0, -1):
        name = nocase('/'.join(['\\'.join(parts[:i])] + parts[i:]))
        if name:
            return name
    return path


def nocase(path):
    """The existing path that matches path part by part, ignoring letter case, or None."""
    if os.path.lexists(path):
        return path
    head, tail = os.path.split(path)
    base = nocase(head) if head and head != path else ''
    try:
        hit = base is not None and tail and next((n for n in os.listdir(base or '.') if n.lower() == tail.lower()), None)
    except OSError:
        return None
    return os.path.join(base, hit) if hit else None


def which(name):
    """A program as cmd finds it: a file under the working folder, else on PATH, also lower-cased
    and without ".exe"."""
    if os.path.isfile(local(name)):
        return os.path.abspath(local(name))
    for n in dict.fromkeys((name, name.lower())):
        for m in (n, n[:-4]) if n.lower().endswith('.exe') else (n,):
            if shutil.which(m):
                return shutil.which(m)


@contextlib.contextmanager
def store(name):
    """The state file <name>.json, locked against the other stand-ins; saved when the block ends
    without an exception."""
    os.makedirs(HOME, exist_ok=True)
    path = os.path.join(HOME, name + '.json')
    with open(path + '.lock', 'a') as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        data = {}
        if os.path.exists(path):
            with open(path) as f:
                data = json.load(f)
        yield data
        with open(path + '.tmp', 'w') as f:
            json.dump(data, f, indent=1)
        os.replace(path + '.tmp', path)


# Registry: {lower-cased key path: {"key": path, "values": {lower-cased name: [name, type, data]}}}
def regkey(path):
    """The full key name ("HKLM\\x" -> "HKEY_LOCAL_MACHINE\\x"), or None when the hive is unknown."""
    parts = path.strip('\\').split('\\')
    hive = HIVES.get(parts[0].upper(), parts[0].upper())
    return '\\'.join([hive] + parts[1:]) if hive in HIVES.values() else None


def reg_exists(reg, key):
    return key.lower() in reg or '\\' not in key


def reg_add(reg, key):
    """Adds the key and its missing parents; returns its entry."""
    parts = key.split('\\')
    for i in range(2, len(parts) + 1):
        reg.setdefault('\\'.join(parts[:i]).lower(), {'key': '\\'.join(parts[:i]), 'values': {}})
    return reg.get(key.lower(), {'key': key, 'values': {}})


def reg_tree(reg, key):
    """Lower-cased paths of the key and every key below it, depth first, sorted as reg lists them."""
    low = key.lower()
    return sorted((k for k in reg if k == low or k.startswith(low + '\\')), key=lambda k: k.split('\\'))


def reg_delete(reg, key):
    for k in reg_tree(reg, key):
        del reg[k]


# Processes of this machine, read from /proc
def proc(pid):
    """(ppid, image name, KB resident, start time, state) of a process, or None. The image name is
    the first of argv[0], argv[1] ending in .exe (a script run by its interpreter), else argv[0]'s."""
    try:
        with open('/proc/%s/stat' % pid) as f:
            stat = f.read()
        with open('/proc/%s/cmdline' % pid, 'rb') as f:
            argv = f.read().decode(errors='replace').split('\0')
        with open('/proc/%s/status' % pid) as f:
            rss = re.search(r'VmRSS:\s+(\d+)', f.read())
    except OSError:
        return None
    fields = stat[stat.rindex(')') + 2:].split()
    names = [re.split(r'[\\/]', a)[-1] for a in argv[:2]]
    image = next((n for n in names if n.lower().endswith('.exe')), names[0] or stat[stat.index('(') + 1:stat.rindex(')')])
    return int(fields[1]), image, int(rss.group(1)) if rss else 0, fields[19], fields[0]


def procs():
    """Every live (not zombie) process of this machine by pid."""
    return {int(p): i for p in os.listdir('/proc') if p.isdigit() for i in [proc(p)] if i and i[4] != 'Z'}


def alive(pid, since):
    p = proc(pid)
    return bool(p) and p[4] != 'Z' and p[3] == since


def with_children(pids, table):
    """The pids and all their descendants, children first."""
    result = []
    for pid in pids:
        result += with_children([c for c, p in table.items() if p[0] == pid], table) + [pid]
    return list(dict.fromkeys(result))


def kill(pid, force=True):
    try:
        os.kill(pid, signal.SIGKILL if force else signal.SIGTERM)
        return True
    except OSError:
        return False


# Services: {lower-cased name: {"name", "bin", "display", "obj", "start", "desc", "pid", "since", "deleted"}}
@contextlib.contextmanager
def services():
    """The service store, with each service whose process has ended marked stopped, and a service
    marked for deletion removed once it is stopped."""
    with store('services') as svcs:
        for k, s in list(svcs.items()):
            if s['pid'] and not alive(s['pid'], s['since']):
                s['pid'] = 0
            if s['deleted'] and not s['pid']:
                del svcs[k]
        yield svcs
