// A tiny library bundle for the tests: library.load('greeter') evaluates it, then calls require('greeter').
var require = function (name) {
    if (name !== 'greeter') {
        throw new Error('Unknown module ' + name);
    }
    return {greet: function (who) { return 'Hello, ' + who; }};
};
