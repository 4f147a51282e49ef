/*
 * Fetch API classes of integration scripts: Headers, Request, Response, FormData and Blob.
 *
 * Evaluated in every script context before the script; each member of the object this script ends with becomes a
 * global. There is no global fetch: scripts call client.fetch(resource, init) (a Promise of a Response) or
 * client.fetchSync(resource, init) (a Response). The host reads Headers#map, the Request members and
 * Request#_bodyText, FormData#_entries and Blob#_parts, and builds each Response with
 * new Response(body, {status, statusText, headers}).
 */
(function () {
    'use strict';

    const HEADER_NAME = /^[!#$%&'*+\-.^_`|~0-9A-Za-z]+$/;

    function hasOwn(object, name) {
        return Object.prototype.hasOwnProperty.call(object, name);
    }

    function normalizeName(name) {
        name = String(name);
        if (!HEADER_NAME.test(name)) {
            throw new TypeError('Invalid header name: "' + name + '"');
        }
        return name.toLowerCase();
    }

    function normalizeValue(value) {
        return String(value).trim();
    }

    function toText(body) {
        return body instanceof Blob ? body._parts.join('') : String(body);
    }

    /**
     * Header names are kept in lower case; `map` holds, per name, its values joined by ", ".
     */
    class Headers {
        constructor(init) {
            this.map = {};
            if (init instanceof Headers) {
                init.forEach((value, name) => this.append(name, value));
            } else if (Array.isArray(init)) {
                init.forEach(([name, value]) => this.append(name, value));
            } else if (init != null) {
                Object.keys(init).forEach(name => this.append(name, init[name]));
            }
        }

        append(name, value) {
            name = normalizeName(name);
            value = normalizeValue(value);
            this.map[name] = hasOwn(this.map, name) ? this.map[name] + ', ' + value : value;
        }

        delete(name) {
            delete this.map[normalizeName(name)];
        }

        get(name) {
            name = normalizeName(name);
            return hasOwn(this.map, name) ? this.map[name] : null;
        }

        has(name) {
            return hasOwn(this.map, normalizeName(name));
        }

        set(name, value) {
            this.map[normalizeName(name)] = normalizeValue(value);
        }

        forEach(callback, thisArg) {
            Object.keys(this.map).forEach(name => callback.call(thisArg, this.map[name], name, this));
        }

        keys() {
            return Object.keys(this.map)[Symbol.iterator]();
        }

        values() {
            return Object.values(this.map)[Symbol.iterator]();
        }

        entries() {
            return Object.entries(this.map)[Symbol.iterator]();
        }

        [Symbol.iterator]() {
            return this.entries();
        }
    }

    /**
     * The body of a Request or Response, kept as text in `_bodyText` (undefined without a body).
     */
    class Body {
        constructor() {
            this.bodyUsed = false;
        }

        text() {
            if (this.bodyUsed) {
                return Promise.reject(new TypeError('Already read'));
            }
            this.bodyUsed = true;
            return Promise.resolve(this._bodyText === undefined ? '' : this._bodyText);
        }

        json() {
            return this.text().then(JSON.parse);
        }
    }

    /**
     * credentials, keepalive and signal are not supported, so they stay undefined.
     */
    class Request extends Body {
        constructor(input, init) {
            super();
            init = init || {};
            const source = input instanceof Request ? input : {};
            this.url = input instanceof Request ? input.url : String(input);
            this.method = String(init.method || source.method || 'GET').toUpperCase();
            this.headers = new Headers(init.headers || source.headers);
            this.mode = init.mode || source.mode || 'cors';
            this.referrer = init.referrer !== undefined ? init.referrer : (source.referrer || 'about:client');
            this.referrerPolicy = init.referrerPolicy !== undefined ? init.referrerPolicy : (source.referrerPolicy || '');
            this.redirect = init.redirect || source.redirect || 'follow';

            const body = init.body !== undefined ? init.body : source._bodyText;
            if (body != null) {
                if (this.method === 'GET' || this.method === 'HEAD') {
                    throw new TypeError('Body not allowed for GET or HEAD requests');
                }
                this._bodyText = toText(body);
            }
        }
    }

    /**
     * Any status is accepted, including 0 (a network error) and a body with 204, 205 or 304.
     */
    class Response extends Body {
        constructor(body, init) {
            super();
            init = init || {};
            this.type = 'default';
            this.status = init.status === undefined ? 200 : init.status;
            this.statusText = init.statusText == null ? '' : String(init.statusText);
            this.ok = this.status >= 200 && this.status < 300;
            this.headers = new Headers(init.headers);
            this.url = init.url || '';
            this.redirected = false;
            if (body != null) {
                this._bodyText = toText(body);
            }
        }

        clone() {
            if (this.bodyUsed) {
                throw new TypeError('Already read');
            }
            return new Response(this._bodyText,
                {status: this.status, statusText: this.statusText, headers: this.headers, url: this.url});
        }
    }

    /**
     * Entries are kept as [name, value] pairs in `_entries`; a value is a string, a Blob or a host object (a File).
     * A file name given to append or set is not kept.
     */
    class FormData {
        constructor() {
            this._entries = [];
        }

        append(name, value) {
            this._entries.push([String(name), FormData._toValue(value)]);
        }

        delete(name) {
            name = String(name);
            this._entries = this._entries.filter(([entryName]) => entryName !== name);
        }

        get(name) {
            const entry = this._entries.find(([entryName]) => entryName === String(name));
            return entry ? entry[1] : null;
        }

        getAll(name) {
            return this._entries.filter(([entryName]) => entryName === String(name)).map(([, value]) => value);
        }

        has(name) {
            return this._entries.some(([entryName]) => entryName === String(name));
        }

        set(name, value) {
            name = String(name);
            const index = this._entries.findIndex(([entryName]) => entryName === name);
            this.delete(name);
            this._entries.splice(index < 0 ? this._entries.length : index, 0, [name, FormData._toValue(value)]);
        }

        forEach(callback, thisArg) {
            this._entries.forEach(([name, value]) => callback.call(thisArg, value, name, this));
        }

        keys() {
            return this._entries.map(([name]) => name)[Symbol.iterator]();
        }

        values() {
            return this._entries.map(([, value]) => value)[Symbol.iterator]();
        }

        entries() {
            return this._entries.map(entry => entry.slice())[Symbol.iterator]();
        }

        [Symbol.iterator]() {
            return this.entries();
        }

        static _toValue(value) {
            return value !== null && typeof value === 'object' ? value : String(value);
        }
    }

    /**
     * The parts are kept as strings in `_parts` (the parts of a Blob part are taken over).
     */
    class Blob {
        constructor(parts, options) {
            this._parts = Array.from(parts || []).flatMap(part => part instanceof Blob ? part._parts : [String(part)]);
            this.type = options && options.type ? String(options.type).toLowerCase() : '';
        }

        text() {
            return Promise.resolve(this._parts.join(''));
        }
    }

    return {Headers, Request, Response, FormData, Blob};
})();
