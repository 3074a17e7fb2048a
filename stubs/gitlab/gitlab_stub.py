#!/usr/bin/env python3
# Stand-in for GitLab's REST API v4, for running the plug-in locally without a GitLab server.
# Python 3 standard library plus the `git` command; answers are computed from the data file
# and from one git repository per project, built in a temporary directory at start.
#
# Start:  python3 stubs/gitlab/gitlab_stub.py PORT DATA_FILE
#         -> serves http://127.0.0.1:PORT/api/v4 ; send the header "Private-Token: <a user's token>".
#
# Data file (JSON, read once at start; example: data.json next to this file):
#   users:    [{id, username, name, token}]
#   groups:   [{id, name, path}]
#   projects: [{id, name, path, namespace (a username or a group path), description,
#               visibility ("public"|"internal"|"private"), archived, members [usernames]
#               (a user namespace's owner is a member anyway), starred_by [usernames],
#               environments [{id, name, external_url}], labels [name | {name, color, description}],
#               milestones [title | {title, description, state}], trigger_token,
#               failing_refs [branch names whose triggered pipelines end "failed"],
#               issues [{iid, title, description, state ("opened"|"closed"), labels [names],
#                        milestone (title or null), confidential, author (username),
#                        assignee (username or null), created_at, blocks [iids], relates_to [iids]}],
#               branches [{name, from (git revision to branch off, e.g. "main~2"; the first branch
#                          is the default branch and starts empty),
#                          commits [{message, author "Name <email>", date (ISO 8601 with offset),
#                                    write {path: text}, delete [paths], rename {old: new}}]}]}]
#   Derived ids: issue id = project id * 1000 + iid; label / milestone id = project id * 100 + position.
import atexit, base64, hashlib, json, os, re, shutil, signal, subprocess, sys, tempfile, threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

GIT_CFG = ['-c', 'init.defaultBranch=main', '-c', 'commit.gpgsign=false', '-c', 'core.autocrlf=false',
           '-c', 'core.quotepath=false', '-c', 'user.name=stand-in', '-c', 'user.email=stand-in@localhost']
GIT_ENV = dict(os.environ, GIT_CONFIG_NOSYSTEM='1', GIT_CONFIG_GLOBAL=os.devnull, GIT_TERMINAL_PROMPT='0', LC_ALL='C')
LOG_FMT = '%H%x00%P%x00%an%x00%ae%x00%aI%x00%cn%x00%ce%x00%cI%x00%B%x1e'
COLORS = ['#d9534f', '#5cb85c', '#428bca', '#f0ad4e', '#8e44ad', '#69d100', '#004e8a', '#a8d695']
STEPS = ['created', 'pending', 'running']

USERS, GROUPS, PROJECTS, PIPELINES = {}, {}, {}, {}
LOCK = threading.Lock()
NEXT_PIPELINE = [1000]
CTX = threading.local()  # CTX.base = "http://<Host header>" of the current request
START = datetime.now(timezone.utc)


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.body = status, {'message': message}


def not_found(what=''):
    return HttpError(404, f'404 {what} Not Found'.replace('  ', ' '))


def git(repo, *args, env=None, check=True):
    r = subprocess.run(['git', *GIT_CFG, *args], cwd=repo, env=env or GIT_ENV, capture_output=True)
    if check and r.returncode:
        raise RuntimeError(f'git {" ".join(args)}: {r.stderr.decode(errors="replace").strip()}')
    return r


def iso(value):
    d = value if isinstance(value, datetime) else datetime.fromisoformat(value)
    return (d if d.tzinfo else d.replace(tzinfo=timezone.utc)).isoformat(timespec='milliseconds')


def url(*parts):
    return '/'.join([CTX.base, *map(str, parts)])


def truthy(v):
    return str(v).lower() == 'true'


# ---------------------------------------------------------------- loading

def load(data, root):
    for u in data.get('users', []):
        USERS[u['id']] = u
    for g in data.get('groups', []):
        GROUPS[g['id']] = g
    link_id = 0
    for p in data.get('projects', []):
        group = next((g for g in GROUPS.values() if g['path'] == p['namespace']), None)
        if group:
            p['_ns'] = {'id': group['id'], 'name': group['name'], 'path': group['path'], 'kind': 'group',
                        'full_path': group['path']}
        else:
            owner = user_by_name(p['namespace'])
            p['_ns'] = {'id': owner['id'], 'name': owner['name'], 'path': owner['username'], 'kind': 'user',
                        'full_path': owner['username']}
        p['_full'] = f"{p['_ns']['full_path']}/{p['path']}"
        p['_members'] = set(p.get('members', [])) | ({p['namespace']} if not group else set())
        p['_labels'] = [dict({'name': x} if isinstance(x, str) else x) for x in p.get('labels', [])]
        for n, lab in enumerate(p['_labels']):
            lab.update(id=p['id'] * 100 + n + 1, color=lab.get('color', COLORS[n % len(COLORS)]),
                       description=lab.get('description', ''))
        p['_milestones'] = [dict({'title': x} if isinstance(x, str) else x) for x in p.get('milestones', [])]
        for n, m in enumerate(p['_milestones']):
            m.update(id=p['id'] * 100 + n + 1, iid=n + 1, project_id=p['id'],
                     description=m.get('description', ''), state=m.get('state', 'active'))
        p['_issues'] = {i['iid']: i for i in p.get('issues', [])}
        p['_links'], seen = [], set()  # (link id, from iid, to iid, link type seen from the "from" issue)
        for i in p.get('issues', []):
            for kind in ('blocks', 'relates_to'):
                for other in i.get(kind, []):
                    key = (kind, i['iid'], other) if kind == 'blocks' else (kind, *sorted((i['iid'], other)))
                    if key not in seen and other in p['_issues']:
                        seen.add(key)
                        link_id += 1
                        p['_links'].append((link_id, i['iid'], other, kind))
        build_repo(p, os.path.join(root, str(p['id'])))
        PROJECTS[p['id']] = p


def build_repo(p, repo):
    os.makedirs(repo)
    git(repo, 'init', '-q')
    branches = p.get('branches', [])
    p['_repo'], p['_default'] = repo, branches[0]['name'] if branches else None
    for n, b in enumerate(branches):
        if n == 0:
            git(repo, 'symbolic-ref', 'HEAD', 'refs/heads/' + b['name'])
        else:
            git(repo, 'checkout', '-q', '-b', b['name'], b.get('from', branches[0]['name']))
        for c in b.get('commits', []):
            for old, new in c.get('rename', {}).items():
                os.makedirs(os.path.dirname(os.path.join(repo, new)), exist_ok=True)
                git(repo, 'mv', old, new)
            for path in c.get('delete', []):
                git(repo, 'rm', '-q', path)
            for path, text in c.get('write', {}).items():
                full = os.path.join(repo, path)
                os.makedirs(os.path.dirname(full), exist_ok=True)
                with open(full, 'wb') as f:
                    f.write(text.encode('utf-8'))
            git(repo, 'add', '-A')
            name, email = re.fullmatch(r'\s*(.*?)\s*<(.*)>\s*', c['author']).groups()
            env = dict(GIT_ENV, GIT_AUTHOR_NAME=name, GIT_AUTHOR_EMAIL=email, GIT_AUTHOR_DATE=c['date'],
                       GIT_COMMITTER_NAME=name, GIT_COMMITTER_EMAIL=email, GIT_COMMITTER_DATE=c['date'])
            git(repo, 'commit', '-q', '--allow-empty', '-m', c['message'], env=env)


# ---------------------------------------------------------------- lookups and JSON shapes

def user_by_name(username):
    return next((u for u in USERS.values() if u['username'] == username), None)


def user_json(u):
    return u and {'id': u['id'], 'username': u['username'], 'name': u['name'], 'state': 'active',
                  'web_url': url(u['username'])}


def visible(u, p):
    return p['visibility'] in ('public', 'internal') or u['username'] in p['_members']


def find_project(u, ref):
    p = PROJECTS.get(int(ref)) if ref.isdigit() else next((x for x in PROJECTS.values() if x['_full'] == ref), None)
    if not p or (u and not visible(u, p)):
        raise not_found('Project')
    return p


def project_json(p):
    ns = p['_ns']
    return {'id': p['id'], 'name': p['name'], 'name_with_namespace': f"{ns['name']} / {p['name']}",
            'path': p['path'], 'path_with_namespace': p['_full'], 'description': p.get('description', ''),
            'visibility': p['visibility'], 'archived': bool(p.get('archived')), 'default_branch': p['_default'],
            'web_url': url(p['_full']), 'namespace': dict(ns), 'star_count': len(p.get('starred_by', []))}


def group_json(g):
    return {'id': g['id'], 'name': g['name'], 'path': g['path'], 'full_name': g['name'], 'full_path': g['path'],
            'web_url': url('groups', g['path'])}


def resolve(p, rev):
    """Full sha of a commit named by sha, abbreviated sha or ref; None if unknown."""
    if not rev or rev.startswith('-'):
        return None
    r = git(p['_repo'], 'rev-parse', '--verify', '--quiet', rev + '^{commit}', check=False)
    return r.stdout.decode().strip() if r.returncode == 0 else None


def log(p, *args):
    out = git(p['_repo'], 'log', '--format=' + LOG_FMT, *args).stdout.decode('utf-8', 'replace')
    return [commit_json(p, r.lstrip('\n').split('\x00')) for r in out.split('\x1e') if r.strip()]


def commit_json(p, fields):
    sha, parents, an, ae, ad, cn, ce, cd, msg = fields
    msg = msg.rstrip('\n')
    return {'id': sha, 'short_id': sha[:8], 'title': msg.split('\n', 1)[0], 'message': msg,
            'author_name': an, 'author_email': ae, 'authored_date': iso(ad),
            'committer_name': cn, 'committer_email': ce, 'committed_date': iso(cd), 'created_at': iso(cd),
            'parent_ids': parents.split(), 'web_url': url(p['_full'], '-', 'commit', sha)}


def commit_or_404(p, rev):
    sha = resolve(p, rev)
    if not sha:
        raise not_found('Commit')
    return sha


def issue_json(p, i):
    m = next((m for m in p['_milestones'] if m['title'] == i.get('milestone')), None)
    assignee = user_json(user_by_name(i['assignee'])) if i.get('assignee') else None
    created = iso(i.get('created_at', START))
    return {'id': p['id'] * 1000 + i['iid'], 'iid': i['iid'], 'project_id': p['id'], 'title': i['title'],
            'description': i.get('description', ''), 'state': i.get('state', 'opened'),
            'labels': list(i.get('labels', [])),
            'milestone': m and {k: m[k] for k in ('id', 'iid', 'project_id', 'title', 'description', 'state')},
            'confidential': bool(i.get('confidential')), 'author': user_json(user_by_name(i['author'])),
            'assignee': assignee, 'assignees': [assignee] if assignee else [],
            'web_url': url(p['_full'], '-', 'issues', i['iid']), 'created_at': created,
            'updated_at': iso(i['updated_at']) if i.get('updated_at') else created}


def issue_visible(u, p, i):
    return not i.get('confidential') or u['username'] in (p['_members'] | {i['author'], i.get('assignee')})


def paged(q, items):
    def num(key, default):
        try:
            return int(q[key]) if int(q[key]) > 0 else default
        except (KeyError, ValueError):
            return default
    page, per = num('page', 1), min(num('per_page', 20), 100)
    pages = max(1, -(-len(items) // per))
    headers = {'X-Page': page, 'X-Per-Page': per, 'X-Total': len(items), 'X-Total-Pages': pages,
               'X-Next-Page': page + 1 if page < pages else '', 'X-Prev-Page': page - 1 if page > 1 else ''}
    return 200, items[(page - 1) * per:page * per], headers


# ---------------------------------------------------------------- handlers: users, groups, projects

def h_user(r):
    return user_json(r.user)


def h_users(r):
    return paged(r.q, [user_json(u) for u in sorted(USERS.values(), key=lambda u: u['id'])
                       if 'username' not in r.q or u['username'] == r.q['username']])


def project_list(r, in_namespace):
    q, u = r.q, r.user
    out = [p for _, p in sorted(PROJECTS.items()) if visible(u, p) and in_namespace(p)]
    if 'search' in q:
        out = [p for p in out if q['search'].lower() in p['name'].lower() or q['search'].lower() in p['path'].lower()]
    if 'archived' in q:
        out = [p for p in out if bool(p.get('archived')) == truthy(q['archived'])]
    if truthy(q.get('owned')):
        out = [p for p in out if p['_ns']['kind'] == 'user' and p['namespace'] == u['username']]
    if truthy(q.get('membership')):
        out = [p for p in out if u['username'] in p['_members']]
    if truthy(q.get('starred')):
        out = [p for p in out if u['username'] in p.get('starred_by', [])]
    if 'visibility' in q:
        out = [p for p in out if p['visibility'] == q['visibility']]
    return paged(q, [project_json(p) for p in out])


def h_projects(r):
    return project_list(r, lambda p: True)


def h_user_projects(r, uid):
    u = USERS.get(int(uid)) if uid.isdigit() else user_by_name(uid)
    if not u:
        raise not_found('User')
    return project_list(r, lambda p: p['_ns']['kind'] == 'user' and p['namespace'] == u['username'])


def h_group_projects(r, gid):
    g = GROUPS.get(int(gid)) if gid.isdigit() else next((x for x in GROUPS.values() if x['path'] == gid), None)
    if not g:
        raise not_found('Group')
    return project_list(r, lambda p: p['_ns']['kind'] == 'group' and p['namespace'] == g['path'])


def h_groups(r):
    s = r.q.get('search', '').lower()
    return paged(r.q, [group_json(g) for _, g in sorted(GROUPS.items())
                       if s in g['name'].lower() or s in g['path'].lower()])


def h_environments(r, p):
    return paged(r.q, [{'id': e['id'], 'name': e['name'], 'slug': re.sub(r'[^a-z0-9]+', '-', e['name'].lower()).strip('-'),
                        'external_url': e.get('external_url')} for e in p.get('environments', [])])


# ---------------------------------------------------------------- handlers: repository

def h_compare(r, p):
    a, b = resolve(p, r.q.get('from')), resolve(p, r.q.get('to'))
    if not a or not b:
        raise not_found('Ref')
    commits = log(p, '--reverse', f'{a}..{b}')
    return {'commit': commits[-1] if commits else None, 'commits': commits, 'diffs': [],
            'compare_same_ref': r.q.get('from') == r.q.get('to')}


def h_commit(r, p, rev):
    return log(p, '-1', commit_or_404(p, rev))[0]


def h_commit_diff(r, p, rev):
    sha = commit_or_404(p, rev)
    args = ['diff-tree', '-r', '-M', '--root', '--no-commit-id']
    raw = git(p['_repo'], *args, '-z', sha).stdout.decode('utf-8', 'replace').split('\0')
    patch = git(p['_repo'], *args, '-p', sha).stdout.decode('utf-8', 'replace')
    chunks = re.split(r'^diff --git .*\n', patch, flags=re.M)[1:]
    out, n = [], 0
    while n < len(raw) - 1:
        a_mode, b_mode, _, _, status = raw[n].lstrip(':').split()
        old = new = raw[n + 1]
        n += 2
        if status[0] in 'RC':
            new, n = raw[n], n + 1
        hunk = re.search(r'^@@.*', chunks[len(out)], re.M | re.S) if len(out) < len(chunks) else None
        out.append({'old_path': old, 'new_path': new, 'a_mode': a_mode if int(a_mode) else '0',
                    'b_mode': b_mode if int(b_mode) else '0', 'new_file': status == 'A',
                    'renamed_file': status[0] == 'R', 'deleted_file': status == 'D',
                    'diff': hunk.group(0) if hunk else ''})
    return out


def h_commit_refs(r, p, rev):
    out = git(p['_repo'], 'for-each-ref', '--contains', commit_or_404(p, rev), '--format=%(refname:short)',
              'refs/heads').stdout.decode()
    return paged(r.q, [{'type': 'branch', 'name': name} for name in out.split('\n') if name])


def h_commits(r, p):
    ref = r.q.get('ref_name') or p['_default']
    sha = resolve(p, ref)
    if not sha:
        raise not_found('Ref')
    return paged(r.q, log(p, sha))


def h_branches(r, p):
    names = git(p['_repo'], 'for-each-ref', '--format=%(refname:short)', 'refs/heads').stdout.decode().split('\n')
    s = r.q.get('search', '').lower()
    return paged(r.q, [{'name': n, 'merged': False, 'protected': False, 'default': n == p['_default'],
                        'web_url': url(p['_full'], '-', 'tree', n), 'commit': log(p, '-1', 'refs/heads/' + n)[0]}
                       for n in names if n and s in n.lower()])


def h_file(r, p, path):
    sha = resolve(p, r.q.get('ref'))
    blob = sha and git(p['_repo'], 'rev-parse', '--verify', '--quiet', f'{sha}:{path}', check=False).stdout.decode().strip()
    if not blob or git(p['_repo'], 'cat-file', '-t', blob).stdout.decode().strip() != 'blob':
        raise not_found('File')
    data = git(p['_repo'], 'cat-file', 'blob', blob).stdout
    last = git(p['_repo'], 'log', '-1', '--format=%H', sha, '--', path).stdout.decode().strip()
    return {'file_name': path.rsplit('/', 1)[-1], 'file_path': path, 'size': len(data), 'encoding': 'base64',
            'content': base64.b64encode(data).decode(), 'content_sha256': hashlib.sha256(data).hexdigest(),
            'ref': r.q['ref'], 'blob_id': blob, 'commit_id': sha, 'last_commit_id': last}


# ---------------------------------------------------------------- handlers: issues, labels, milestones

def issue_filter(r, projects, scope, non_archived):
    q, u = r.q, r.user
    scope = q.get('scope', scope)
    if 'non_archived' in q:
        non_archived = truthy(q['non_archived'])
    fields = [f.strip() for f in q.get('in', 'title,description').split(',')]
    out = []
    for p in projects:
        if non_archived and p.get('archived'):
            continue
        for i in p['_issues'].values():
            labels, ms = i.get('labels', []), i.get('milestone')
            ok = issue_visible(u, p, i)
            if q.get('state') in ('opened', 'closed'):
                ok = ok and i.get('state', 'opened') == q['state']
            if q.get('labels'):
                want = q['labels']
                ok = ok and (not labels if want.lower() == 'none' else bool(labels) if want.lower() == 'any'
                             else all(x.strip() in labels for x in want.split(',') if x.strip()))
            if q.get('milestone'):
                want = q['milestone']
                ok = ok and (not ms if want.lower() == 'none' else bool(ms) if want.lower() == 'any' else ms == want)
            if q.get('search'):
                ok = ok and any(q['search'].lower() in (i.get(f) or '').lower() for f in fields)
            if 'confidential' in q:
                ok = ok and bool(i.get('confidential')) == truthy(q['confidential'])
            if scope == 'created_by_me':
                ok = ok and i['author'] == u['username']
            elif scope == 'assigned_to_me':
                ok = ok and i.get('assignee') == u['username']
            if ok:
                out.append(issue_json(p, i))
    return paged(q, sorted(out, key=lambda x: -x['id']))


def h_all_issues(r):
    return issue_filter(r, [p for _, p in sorted(PROJECTS.items()) if visible(r.user, p)], 'created_by_me', True)


def h_project_issues(r, p):
    return issue_filter(r, [p], 'all', False)


def find_issue(r, p, iid):
    i = p['_issues'].get(int(iid)) if iid.isdigit() else None
    if not i or not issue_visible(r.user, p, i):
        raise not_found('Issue')
    return i


def h_issue(r, p, iid):
    return issue_json(p, find_issue(r, p, iid))


def h_issue_links(r, p, iid):
    me, out = find_issue(r, p, iid)['iid'], []
    for link_id, a, b, kind in p['_links']:
        if me in (a, b):
            other = p['_issues'][b if me == a else a]
            if issue_visible(r.user, p, other):
                seen = kind if me == a or kind == 'relates_to' else 'is_blocked_by'
                out.append(dict(issue_json(p, other), issue_link_id=link_id, link_type=seen))
    return out


def h_labels(r, p):
    return paged(r.q, [{k: lab[k] for k in ('id', 'name', 'color', 'description')} for lab in p['_labels']])


def h_milestones(r, p):
    s = r.q.get('search', '').lower()
    return paged(r.q, [{k: m[k] for k in ('id', 'iid', 'project_id', 'title', 'description', 'state')}
                       for m in p['_milestones'] if s in m['title'].lower() or s in m['description'].lower()])


# ---------------------------------------------------------------- handlers: pipelines

def pipeline_json(pl):
    return {k: v for k, v in pl.items() if k != 'variables'}


def h_trigger(r, p):
    if not p.get('trigger_token') or r.form.get('token') != p['trigger_token']:
        raise not_found()
    ref = r.form.get('ref', '')
    sha = None if ref.startswith('-') else resolve(p, 'refs/heads/' + ref)
    if not ref or not sha:
        raise HttpError(400, {'base': ['Reference not found']})
    with LOCK:
        pid = NEXT_PIPELINE[0]
        NEXT_PIPELINE[0] += 1
        now = iso(datetime.now(timezone.utc))
        pl = {'id': pid, 'iid': sum(1 for x in PIPELINES.values() if x['project_id'] == p['id']) + 1,
              'project_id': p['id'], 'sha': sha, 'ref': ref, 'status': 'created', 'source': 'trigger',
              'web_url': url(p['_full'], '-', 'pipelines', pid), 'created_at': now, 'updated_at': now,
              'variables': {k[10:-1]: v for k, v in r.form.items() if k.startswith('variables[') and k.endswith(']')}}
        PIPELINES[pid] = pl
        return 201, pipeline_json(pl), {}


def h_pipeline(r, p, pid):
    with LOCK:
        pl = PIPELINES.get(int(pid)) if pid.isdigit() else None
        if not pl or pl['project_id'] != p['id']:
            raise not_found()
        if pl['status'] in STEPS:
            n = STEPS.index(pl['status']) + 1
            pl['status'] = STEPS[n] if n < len(STEPS) else (
                'failed' if pl['ref'] in p.get('failing_refs', []) else 'success')
            pl['updated_at'] = iso(datetime.now(timezone.utc))
        return pipeline_json(pl)


# ---------------------------------------------------------------- HTTP

ROUTES = [  # (method, path under /api/v4 with * for a segment, handler, Private-Token optional)
    ('GET', 'user', h_user), ('GET', 'users', h_users), ('GET', 'users/*/projects', h_user_projects),
    ('GET', 'groups', h_groups), ('GET', 'groups/*/projects', h_group_projects), ('GET', 'projects', h_projects),
    ('GET', 'projects/*/environments', h_environments),
    ('GET', 'projects/*/repository/compare', h_compare),
    ('GET', 'projects/*/repository/commits', h_commits),
    ('GET', 'projects/*/repository/commits/*', h_commit),
    ('GET', 'projects/*/repository/commits/*/diff', h_commit_diff),
    ('GET', 'projects/*/repository/commits/*/refs', h_commit_refs),
    ('GET', 'projects/*/repository/branches', h_branches),
    ('GET', 'projects/*/repository/files/*', h_file),
    ('GET', 'issues', h_all_issues), ('GET', 'projects/*/issues', h_project_issues),
    ('GET', 'projects/*/issues/*', h_issue), ('GET', 'projects/*/issues/*/links', h_issue_links),
    ('GET', 'projects/*/labels', h_labels), ('GET', 'projects/*/milestones', h_milestones),
    ('POST', 'projects/*/trigger/pipeline', h_trigger, True),
    ('GET', 'projects/*/pipelines/*', h_pipeline),
]


class Request:
    def __init__(self, user, q, form):
        self.user, self.q, self.form = user, q, form


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_api('GET', {})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8', 'replace')
        self.handle_api('POST', {k: v[-1] for k, v in parse_qs(body, keep_blank_values=True).items()})

    def handle_api(self, method, form):
        CTX.base = 'http://' + (self.headers.get('Host') or '%s:%s' % self.server.server_address[:2])
        parts = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        segs = parts.path.rstrip('/').split('/')
        try:
            if segs[:3] != ['', 'api', 'v4']:
                raise not_found()
            segs = segs[3:]
            for route in ROUTES:
                pattern = route[1].split('/')
                if route[0] != method or len(pattern) != len(segs) or any(
                        x != '*' and x != s for x, s in zip(pattern, segs)):
                    continue
                token = self.headers.get('Private-Token')
                user = next((u for u in USERS.values() if u['token'] == token), None)
                if not user and (token or len(route) < 4):
                    raise HttpError(401, '401 Unauthorized')
                args = [unquote(s) for x, s in zip(pattern, segs) if x == '*']
                if route[1].startswith('projects/*'):
                    args[0] = find_project(user if len(route) < 4 else None, args[0])
                result = route[2](Request(user, q, form), *args)
                return self.reply(*(result if isinstance(result, tuple) else (200, result, {})))
            raise not_found()
        except HttpError as e:
            self.reply(e.status, e.body, {})
        except Exception as e:  # a bug in the stand-in: say so instead of dropping the connection
            self.log_error('error: %r', e)
            self.reply(500, {'message': f'500 Internal Server Error: {e}'}, {})

    def reply(self, status, body, headers):
        data = json.dumps(body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        for k, v in headers.items():
            self.send_header(k, str(v))
        self.end_headers()
        self.wfile.write(data)


def main():
    if len(sys.argv) != 3:
        sys.exit('usage: python3 gitlab_stub.py PORT DATA_FILE')
    port = int(sys.argv[1])
    with open(sys.argv[2], encoding='utf-8') as f:
        data = json.load(f)
    root = tempfile.mkdtemp(prefix='gitlab-stand-in-')
    atexit.register(shutil.rmtree, root, True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    load(data, root)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(f'GitLab stand-in listening on http://127.0.0.1:{port}/api/v4', flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
